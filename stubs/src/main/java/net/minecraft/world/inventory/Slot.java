// Stand-in for Minecraft, written from Forever Bank's calls: not the game.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Slot {
    public final Container container;
    private final int index;

    public Slot(Container container, int index) { this.container = container; this.index = index; }
    public ItemStack getItem() { return container.getItem(index); }
    public void set(ItemStack st) { container.setItem(index, st); container.setChanged(); }
}

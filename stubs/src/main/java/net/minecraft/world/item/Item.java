// Stand-in for Minecraft, written from Forever Bank's calls: not the game.
package net.minecraft.world.item;

public class Item {
    private final int maxStackSize;

    public Item(int maxStackSize) { this.maxStackSize = maxStackSize; }
    public int getDefaultMaxStackSize() { return maxStackSize; }
}

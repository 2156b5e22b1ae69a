// Stand-in for Minecraft, written from Forever Bank's calls: not the game.
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

public interface Container {
    int getContainerSize();
    ItemStack getItem(int slot);
    void setItem(int slot, ItemStack st);

    default ItemStack removeItem(int slot, int n) {
        ItemStack out = getItem(slot).split(n);
        if (getItem(slot).isEmpty()) setItem(slot, ItemStack.EMPTY);
        return out;
    }

    /** Contents live in memory and are written when the world is saved. */
    default void setChanged() {}

    default boolean isEmpty() {
        for (int i = 0; i < getContainerSize(); i++) if (!getItem(i).isEmpty()) return false;
        return true;
    }
}

// Stand-in for Minecraft, written from Forever Bank's calls: not the game.
package net.minecraft.world.entity.player;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;

/** 36 slots; 0-8 are the hotbar, slot 0 the main hand. */
public class Inventory extends SimpleContainer {
    public final Player player;

    /**
     * Only the 36 main slots here; the game's inventory also holds armor and offhand slots.
     */
    public Inventory(Player player) { super(36); this.player = player; }

    /** Tops up matching stacks, then fills empty slots; shrinks st by what went in. */
    public boolean add(ItemStack st) {
        for (int i = 0; i < getContainerSize() && !st.isEmpty(); i++) {
            ItemStack s = getItem(i);
            if (!s.isEmpty() && ItemStack.isSameItemSameComponents(s, st)) {
                int k = Math.min(st.getCount(), s.getMaxStackSize() - s.getCount());
                s.grow(k);
                st.shrink(k);
            }
        }
        for (int i = 0; i < getContainerSize() && !st.isEmpty(); i++) {
            if (getItem(i).isEmpty()) setItem(i, st.split(st.getMaxStackSize()));
        }
        return st.isEmpty();
    }
}

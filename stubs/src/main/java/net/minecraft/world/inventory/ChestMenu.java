// Stand-in for Minecraft, written from Forever Bank's calls: not the game.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;

/** rows*9 container slots, then the player's main inventory (9-35) and hotbar (0-8). */
public class ChestMenu extends AbstractContainerMenu {
    public ChestMenu(MenuType<?> type, int id, Inventory inv, Container c, int rows) {
        super(id, inv);
        addSlots(c, 0, rows * 9);
        addSlots(inv, 9, 36);
        addSlots(inv, 0, 9);
    }
}

// Stand-in for Minecraft, written from Forever Bank's calls: not the game.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** Slots, the stack on the cursor, and the view sent to the client (printed, as there is none). */
public abstract class AbstractContainerMenu {
    public final int containerId;
    public final List<Slot> slots = new ArrayList<>();
    private final Inventory owner;
    private final List<String> sent = new ArrayList<>();
    private ItemStack carried = ItemStack.EMPTY;

    protected AbstractContainerMenu(int containerId, Inventory owner) { this.containerId = containerId; this.owner = owner; }

    public ItemStack getCarried() { return carried; }

    /** A PICKUP click: take the slot's stack, put the carried one down, merge or swap them. */
    public void clicked(int slot, int button, ContainerInput type, Player player) {
        // Only PICKUP is handled and the button is ignored, so a right click acts as a left one;
        // the game also splits or places single items on a right click and handles the other
        // kinds.
        if (type != ContainerInput.PICKUP || slot < 0 || slot >= slots.size()) return;
        Slot s = slots.get(slot);
        ItemStack in = s.getItem();
        if (carried.isEmpty()) { carried = in; s.set(ItemStack.EMPTY); }
        else if (in.isEmpty()) { s.set(carried); carried = ItemStack.EMPTY; }
        else if (ItemStack.isSameItemSameComponents(in, carried)) {
            int k = Math.min(carried.getCount(), in.getMaxStackSize() - in.getCount());
            in.grow(k);
            carried.shrink(k);
            s.set(in);
        } else { s.set(carried); carried = in; }
        broadcastChanges();
    }

    /** Closing hands the carried stack back to the player. */
    public void removed(Player player) {
        if (!carried.isEmpty()) player.getInventory().add(carried);
        carried = ItemStack.EMPTY;
    }

    /** Prints the slots of the opened container that changed since the last time. */
    public void broadcastChanges() {
        for (int i = 0; i < slots.size() && !(slots.get(i).container instanceof Inventory); i++) {
            String now = slots.get(i).getItem().toString();
            if ((i < sent.size() ? sent.get(i) : ItemStack.EMPTY.toString()).equals(now)) continue;
            while (sent.size() <= i) sent.add("");
            sent.set(i, now);
            System.out.println("[" + owner.player.getGameProfile().name() + "] menu " + i + ": " + now);
        }
    }

    /** Resends every slot. */
    public void broadcastFullState() {
        sent.clear();
        broadcastChanges();
    }

    protected void addSlots(Container c, int from, int to) {
        for (int i = from; i < to; i++) slots.add(new Slot(c, i));
    }
}

/*
 * Turns empty overworld barrels into bank terminals and runs a 27-slot chest menu for them.
 * register hooks block use and block breaking: sneak-using a diamond in the main hand on an empty
 * barrel stores its position in TerminalStore, using a stored barrel calls open, and breaking any
 * block forgets its position. open fills the top row with buttons and a balance paper, then
 * requests a balance, which onBalance later writes into the still-open menu through setInfo.
 * Clicks on the top row go through press to bank.redeem; other clicks and closing the menu call
 * drain, which deposits rows 9 to 26.
 */
package world.forever.bank

import com.google.gson.JsonObject
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents
import net.fabricmc.fabric.api.event.player.UseBlockCallback
import net.minecraft.core.component.DataComponents
import net.minecraft.network.chat.Component
import net.minecraft.server.MinecraftServer
import net.minecraft.server.level.ServerLevel
import net.minecraft.server.level.ServerPlayer
import net.minecraft.util.Prediction
import net.minecraft.world.Container
import net.minecraft.world.InteractionHand
import net.minecraft.world.InteractionResult
import net.minecraft.world.SimpleContainer
import net.minecraft.world.SimpleMenuProvider
import net.minecraft.world.entity.player.Inventory
import net.minecraft.world.entity.player.Player
import net.minecraft.world.inventory.ChestMenu
import net.minecraft.world.inventory.ContainerInput
import net.minecraft.world.inventory.MenuType
import net.minecraft.world.item.Item
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import net.minecraft.world.level.block.Blocks
import java.util.UUID

object Terminal {
    /**
     * Gives a stack a literal custom name; used for the button icons and the balance paper.
     */
    fun named(item: Item, count: Int, name: String): ItemStack {
        val st = ItemStack(item, count)
        st.set(DataComponents.CUSTOM_NAME, Component.literal(name))
        return st
    }

    // Whatever does not fit in the inventory is dropped. Never void anything.
    fun give(p: ServerPlayer, st: ItemStack) {
        // The check below relies on add shrinking st by what it placed, so st then holds only the
        // leftover.
        p.inventory.add(st)
        if (!st.isEmpty) p.drop(st, false, Prediction.SERVER_ONLY)
    }

    fun open(sp: ServerPlayer) {
        val bank = Bank.current()
        if (bank == null) {
            sp.sendSystemMessage(Component.literal("Bank is not ready."))
            return
        }
        // Three rows of nine: slots 0 to 8 are the panel (3 and 7 are spacer panes, 8 is the
        // balance paper), and slots 9 to 26 take deposits.
        val box = SimpleContainer(27)
        box.setItem(0, named(Items.NETHER_STAR, 1, "Withdraw 1 star"))
        box.setItem(1, named(Items.NETHER_STAR, 8, "Withdraw 8 stars"))
        box.setItem(2, named(Items.NETHER_STAR, 64, "Withdraw 64 stars"))
        box.setItem(3, named(Items.GLASS_PANE, 1, " "))
        box.setItem(4, named(Items.NETHERITE_SCRAP, 1, "Withdraw 1 scrap"))
        box.setItem(5, named(Items.NETHERITE_SCRAP, 8, "Withdraw 8 scrap"))
        box.setItem(6, named(Items.NETHERITE_SCRAP, 64, "Withdraw 64 scrap"))
        box.setItem(7, named(Items.GLASS_PANE, 1, " "))
        box.setItem(8, named(Items.PAPER, 1, "Balance: loading... (put items below to deposit)"))

        // The menu shares this box, so setInfo writing slot 8 later changes what the player sees.
        // The balance request comes after openMenu so that onBalance finds a TerminalMenu as the
        // player's open menu.
        sp.openMenu(SimpleMenuProvider({ id, inv, _ -> TerminalMenu(id, inv, box) }, Component.literal("Forever Bank")))
        bank.balance(sp)
    }

    /**
     * Maps the slot to a star count d or a scrap count n, with the other left at zero; for example
     * slot 5 gives redeem(p, 0, 8). Spacers and the paper return before the bank is touched.
     */
    fun press(p: ServerPlayer, slot: Int) {
        var d = 0
        var n = 0
        when (slot) {
            0 -> d = 1
            1 -> d = 8
            2 -> d = 64
            4 -> n = 1
            5 -> n = 8
            6 -> n = 64
            else -> return
        }
        val bank = Bank.current() ?: return
        bank.redeem(p, d, n)
        bank.balance(p)
    }

    // Take everything out of the menu's two item rows: stacks that are not
    // plain go back to the player (dropped if they will not fit), plain ones
    // are handed to the vault and deposited into the bank.
    fun drain(p: ServerPlayer, box: SimpleContainer) {
        var dia = 0
        var nsc = 0
        val other = LinkedHashMap<Item, Int>()
        for (i in 9 until 27) {
            val st = box.getItem(i)
            if (st.isEmpty) continue
            // The slot is cleared first so the same stack cannot be drained again by a later click
            // or by closing.
            box.setItem(i, ItemStack.EMPTY)
            if (!Vault.plain(st)) {
                give(p, st)
                continue
            }
            when {
                // Stars and scrap are summed; other plain items are merged per item, so stacks of
                // 32 and 16 of one item become a single entry of 48, kept in first-seen order.
                st.`is`(Items.NETHER_STAR) -> dia += st.count
                st.`is`(Items.NETHERITE_SCRAP) -> nsc += st.count
                else -> other.merge(st.item, st.count) { a, b -> a + b }
            }
        }
        // If nothing plain was found, no vault, bank or balance calls are made.
        if (dia + nsc == 0 && other.isEmpty()) return
        Vault.give(p, Amounts.DIA, dia)
        Vault.give(p, Amounts.NSC, nsc)
        for ((item, n) in other) Vault.give(p, item, n)
        val bank = Bank.current() ?: return
        // Stars and scrap go in one deposit call; each other item gets its own call with zero
        // stars and scrap.
        if (dia + nsc > 0) bank.deposit(p, dia, nsc)
        for ((item, n) in other) bank.deposit(p, 0, 0, item, n)
        bank.balance(p)
    }

    /**
     * Returns false when there is no UUID, the player is offline or no terminal menu is open,
     * otherwise true, even if res is null or lacks dia_milli. Only dia_milli is checked before all
     * three milli fields are read.
     */
    @JvmStatic
    fun onBalance(server: MinecraftServer, u: UUID?, res: JsonObject?): Boolean {
        u ?: return false
        val p = server.playerList.getPlayer(u) ?: return false
        val menu = p.containerMenu as? TerminalMenu ?: return false
        if (res != null && res.has("dia_milli")) {
            menu.setInfo(res["dia_milli"].asLong, res["nsc_milli"].asLong, res["fc_milli"].asLong)
        }
        return true
    }

    /**
     * A generic three-row chest menu backed by the shared box, which setInfo and drain also use.
     */
    class TerminalMenu(id: Int, inv: Inventory, private val box: SimpleContainer) :
        ChestMenu(MenuType.GENERIC_9x3, id, inv, box, 3) {
        fun setInfo(dia: Long, nsc: Long, fc: Long) {
            box.setItem(8, named(Items.PAPER, 1,
                "Balance: ${Amounts.fmt(dia)} star, ${Amounts.fmt(nsc)} scrap, ${Amounts.fmt(fc)} FC"))
            broadcastChanges()
        }

        override fun clicked(slot: Int, button: Int, type: ContainerInput, player: Player) {
            // The top row is the button panel. Buttons fire on a plain pickup
            // press only, not on shift, drag, or number key moves. Other clicks
            // are handled normally and the item rows are then drained.
            if (slot in 0..8) {
                if (player is ServerPlayer && type == ContainerInput.PICKUP) press(player, slot)
                // Resends the whole menu so that the client's predicted move of a button item is
                // undone.
                broadcastFullState()
                return
            }
            super.clicked(slot, button, type, player)
            // Draining after every other click deposits an item as soon as it lands in the lower
            // rows.
            if (player is ServerPlayer) drain(player, box)
        }

        override fun removed(player: Player) {
            super.removed(player)
            // Items still in the lower rows when the menu closes are deposited or returned here.
            if (player is ServerPlayer) drain(player, box)
        }
    }

    fun register() {
        UseBlockCallback.EVENT.register(UseBlockCallback { player, level, hand, hit ->
            if (level !is ServerLevel || player !is ServerPlayer) return@UseBlockCallback InteractionResult.PASS
            // Only server-side use in the overworld is handled; everything else passes.
            if (level != level.server.overworld()) return@UseBlockCallback InteractionResult.PASS
            val pos = hit.blockPos
            val ts = TerminalStore.of(level.server)
            // A stored position whose block is no longer a barrel is forgotten, and the click then
            // proceeds as normal.
            if (ts.contains(pos)) {
                if (!level.getBlockState(pos).`is`(Blocks.BARREL)) {
                    ts.remove(pos)
                    return@UseBlockCallback InteractionResult.PASS
                }
                // Only the main hand opens the menu; both hands report SUCCESS.
                if (hand == InteractionHand.MAIN_HAND) open(player)
                return@UseBlockCallback InteractionResult.SUCCESS
            }
            if (player.isShiftKeyDown && hand == InteractionHand.MAIN_HAND
                && player.getItemInHand(hand).`is`(Items.DIAMOND)
                && level.getBlockState(pos).`is`(Blocks.BARREL) && !VaultGuard.isVault(level, pos)) {
                val be = level.getBlockEntity(pos)
                // Barrels that still hold items, or whose block entity is not a Container, are
                // refused with a message and FAIL.
                if (be is Container && be.isEmpty) {
                    ts.add(pos)
                    player.sendSystemMessage(Component.literal(
                        "This barrel is now a bank terminal. Right-click it to open your bank."))
                    return@UseBlockCallback InteractionResult.SUCCESS
                }
                player.sendSystemMessage(Component.literal("Empty the barrel first."))
                return@UseBlockCallback InteractionResult.FAIL
            }
            InteractionResult.PASS
        })
        PlayerBlockBreakEvents.AFTER.register { level, _, pos, _, _ ->
            if (level is ServerLevel) TerminalStore.of(level.server).remove(pos)
        }
    }
}

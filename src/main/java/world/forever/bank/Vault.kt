/*
 * Counts, takes and hands out items in a player's inventory, counting only plain stacks with no
 * component changes. The overloads that take an asset number turn it into an item with item and
 * pass it to the Item overloads. remove relies on count to refuse a short inventory before
 * anything is taken. give splits an amount into stacks and drops whatever the inventory cannot
 * hold.
 */
package world.forever.bank

import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.resources.Identifier
import net.minecraft.server.level.ServerPlayer
import net.minecraft.util.Prediction
import net.minecraft.world.item.Item
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items

/** Vanilla item lookup and stack accounting. */
object Vault {

    @JvmStatic
    fun item(asset: Int): Item = if (asset == 0) Items.NETHER_STAR else Items.NETHERITE_SCRAP

    @JvmStatic
    fun id(it: Item): String = BuiltInRegistries.ITEM.getKey(it).toString()

    @JvmStatic
    fun byId(s: String): Item? {
        val key = Identifier.tryParse(s) ?: return null
        return BuiltInRegistries.ITEM.getOptional(key).orElse(null)?.takeIf { it != Items.AIR }
    }

    /** Only non-empty stacks without component changes count. Enchanted, renamed or tagged stacks are ignored. */
    @JvmStatic
    fun plain(st: ItemStack) = !st.isEmpty && st.componentsPatch.isEmpty

    @JvmStatic
    fun count(p: ServerPlayer, asset: Int): Int = count(p, item(asset))

    @JvmStatic
    fun remove(p: ServerPlayer, asset: Int, n: Int): Boolean = remove(p, item(asset), n)

    @JvmStatic
    fun give(p: ServerPlayer, asset: Int, n: Int) = give(p, item(asset), n)

    @JvmStatic
    fun count(p: ServerPlayer, it: Item): Int {
        val inv = p.inventory
        var total = 0
        for (i in 0 until inv.containerSize) {
            val st = inv.getItem(i)
            if (st.`is`(it) && plain(st)) total += st.count
        }
        return total
    }

    @JvmStatic
    fun remove(p: ServerPlayer, it: Item, n: Int): Boolean {
        // A zero or negative amount succeeds without touching the inventory.
        if (n <= 0) return true
        // The total is checked up front, so a short inventory fails with nothing removed.
        if (count(p, it) < n) return false
        val inv = p.inventory
        var left = n
        for (i in 0 until inv.containerSize) {
            if (left == 0) break
            val st = inv.getItem(i)
            if (st.`is`(it) && plain(st)) {
                // Each slot gives at most what is still owed, and the amount actually removed is
                // subtracted. For example, owing 10 from slots of 4 and 64 takes 4, then 6.
                left -= inv.removeItem(i, minOf(st.count, left)).count
            }
        }
        return left == 0
    }

    @JvmStatic
    fun give(p: ServerPlayer, it: Item, n: Int) {
        var left = n
        val stack = it.defaultMaxStackSize
        while (left > 0) {
            // Splits the amount by the item's default max stack size: 150 scrap with a max of 64
            // becomes stacks of 64, 64 and 22.
            val c = minOf(left, stack)
            val st = ItemStack(it, c)
            p.inventory.add(st)
            // add shrinks st by however much fits, so any count still left in st is dropped at the
            // player.
            if (!st.isEmpty) p.drop(st, false, Prediction.SERVER_ONLY)
            left -= c
        }
    }
}

package world.forever.bank

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import net.minecraft.core.BlockPos
import net.minecraft.server.MinecraftServer
import net.minecraft.world.Container
import net.minecraft.world.item.Item
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import net.minecraft.world.level.storage.LevelResource
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.LinkedHashSet

/**
 * One list of container positions (`<world>/forever/vault.json`); inventories
 * are read on demand and stock is never cached. If vault.json can't be read,
 * deposits are refused until it is fixed.
 */
class VaultStore private constructor(private val server: MinecraftServer) {
    private val file: Path = dir(server).resolve("vault.json")
    /**
     * Packed BlockPos longs. Insertion order is the file order, and a position added twice is kept
     * once.
     */
    private val blocks = LinkedHashSet<Long>()

    /** Set if vault.json was unreadable. Deposits refuse while set. */
    private var failed = false

    init {
        try {
            if (Files.exists(file)) {
                // Only "blocks" is read; the "v" field that save() writes is not checked. Each
                // entry must be an [x, y, z] int array.
                val arr = JsonParser.parseString(Files.readString(file)).asJsonObject.getAsJsonArray("blocks")
                for (e in arr) {
                    val a = e.asJsonArray
                    blocks.add(BlockPos(a[0].asInt, a[1].asInt, a[2].asInt).asLong())
                }
            }
        } catch (e: Exception) {
            // Entries parsed before the bad one stay in blocks.
            failed = true
            ForeverBank.LOG.error("vault.json unreadable: deposits refused until fixed", e)
        }
    }

    /** Registered positions, stale included. */
    @Synchronized fun size(): Int = blocks.size
    @Synchronized fun contains(p: BlockPos): Boolean = p.asLong() in blocks
    @Synchronized fun list(): List<BlockPos> = blocks.map { BlockPos.of(it) }

    /**
     * The file is written only when the set actually changed, so re-adding a known position costs
     * no I/O.
     */
    @Synchronized
    fun add(p: BlockPos): Boolean = blocks.add(p.asLong()).also { if (it) save() }

    @Synchronized
    fun remove(p: BlockPos): Boolean = blocks.remove(p.asLong()).also { if (it) save() }

    private fun save() {
        val arr = JsonArray()
        for (b in blocks) {
            val p = BlockPos.of(b)
            arr.add(JsonArray().apply { add(p.x); add(p.y); add(p.z) })
        }
        val o = JsonObject()
        o.addProperty("v", 1)
        o.add("blocks", arr)
        try {
            Files.createDirectories(file.parent)
            // Written to a sibling and then moved over, so vault.json holds either the old list or
            // the new one, never half of one. A failed write is only logged, and the in-memory set
            // keeps the change.
            val tmp = file.resolveSibling("vault.json.tmp")
            Files.writeString(tmp, o.toString())
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        } catch (e: IOException) {
            ForeverBank.LOG.error("vault.json write failed", e)
        }
    }

    /** Live containers, in file order. Positions without a container are skipped and counted in `missing`. */
    private fun boxes(missing: IntArray): List<Container> {
        val out = ArrayList<Container>()
        // list() copies under the lock, so the world is read without holding it.
        for (p in list()) {
            // Looked up in the overworld only.
            when (val be = server.overworld().getBlockEntity(p)) {
                is Container -> out.add(be)
                else -> missing[0]++
            }
        }
        return out
    }


    data class Scan(val dia: Int, val nsc: Int, val vaults: Int, val missing: Int)

    /** Counts nether stars and netherite scrap across all live containers. */
    fun scan(): Scan {
        val missing = IntArray(1)
        var dia = 0
        var nsc = 0
        val cs = boxes(missing)
        for (c in cs) for (i in 0 until c.containerSize) {
            val st = c.getItem(i)
            if (st.`is`(Items.NETHER_STAR)) dia += st.count
            else if (st.`is`(Items.NETHERITE_SCRAP)) nsc += st.count
        }
        return Scan(dia, nsc, cs.size, missing[0])
    }

    /** Totals of plain stacks ([Vault.plain]) by item id; empty when vault.json failed to load. */
    fun totals(): MutableMap<String, Int> {
        if (failed) return sortedMapOf()
        val out = sortedMapOf<String, Int>()
        for (c in boxes(IntArray(1))) for (i in 0 until c.containerSize) {
            val st = c.getItem(i)
            if (!Vault.plain(st)) continue
            out.merge(Vault.id(st.item), st.count) { a, b -> a + b }
        }
        return out
    }

    /** How many of [it] the live containers hold. */
    fun count(it: Item): Int {
        if (failed) return 0
        var n = 0
        for (c in boxes(IntArray(1))) for (i in 0 until c.containerSize) {
            val st = c.getItem(i)
            if (st.`is`(it)) n += st.count
        }
        return n
    }

    /**
     * Can [want] actually go in? Per item: free slots in its own stacks, plus
     * empty slots at that item's stack size. Refuses if any position is missing.
     */
    fun hasRoom(want: Map<Item, Int>): Boolean {
        if (failed) return false
        val missing = IntArray(1)
        val cs = boxes(missing)
        if (missing[0] > 0 || cs.isEmpty()) return false
        val part = HashMap<Item, Int>() // free slots in partial stacks per item
        var empty = 0
        for (c in cs) for (i in 0 until c.containerSize) {
            val st = c.getItem(i)
            if (st.isEmpty) { empty++; continue }
            // A plain stack counts toward the first wanted item it matches. Overfull stacks count
            // as zero free space, not negative.
            want.keys.firstOrNull { st.`is`(it) && Vault.plain(st) }?.let { item -> part[item] = (part[item] ?: 0) + (st.maxStackSize - st.count).coerceAtLeast(0) }
        }
        var slots = 0
        for ((item, n) in want) {
            val max = ItemStack(item).maxStackSize
            val need = (n - (part[item] ?: 0)).coerceAtLeast(0)
            // Ceiling division. Wanting 100 with 10 free in partial stacks and a max of 64 leaves
            // 90 needed, so 2 empty slots. Empty slots are shared by all items, so the sum must
            // fit.
            slots += (need + max - 1) / max
        }
        return slots <= empty
    }

    /** Tops up existing stacks first, then fills empty slots. Returns how many went in. */
    fun insert(it: Item, n: Int): Int {
        if (n <= 0 || failed) return 0
        var left = n
        val cs = boxes(IntArray(1))
        // Existing plain stacks are topped up before any empty slot is used, so the item stays in as
        // few stacks as possible; renamed or enchanted stacks are left as they are.
        for (c in cs) {
            for (i in 0 until c.containerSize) {
                if (left <= 0) break
                val st = c.getItem(i)
                if (!Vault.plain(st) || !st.`is`(it)) continue
                val add = minOf(left, st.maxStackSize - st.count)
                if (add > 0) {
                    st.grow(add)
                    left -= add
                }
            }
            c.setChanged()
        }
        val max = ItemStack(it).maxStackSize
        for (c in cs) {
            for (i in 0 until c.containerSize) {
                if (left <= 0) break
                if (!c.getItem(i).isEmpty) continue
                val add = minOf(left, max)
                // New stacks are at most the item's own max size: 150 at a max of 64 fills 64, 64,
                // 22.
                c.setItem(i, ItemStack(it, add))
                left -= add
            }
            c.setChanged()
        }
        return n - left
    }

    /**
     * Removes up to n of [it] in file order. Returns how many came out, which is less than n when
     * stock runs short.
     */
    fun take(it: Item, n: Int): Int {
        if (n <= 0 || failed) return 0
        var left = n
        for (c in boxes(IntArray(1))) {
            for (i in 0 until c.containerSize) {
                if (left <= 0) break
                val st = c.getItem(i)
                if (st.isEmpty || !st.`is`(it)) continue
                val k = minOf(left, st.count)
                st.shrink(k)
                left -= k
                // The drained slot is set to EMPTY explicitly.
                if (st.isEmpty) c.setItem(i, ItemStack.EMPTY)
            }
            c.setChanged()
        }
        return n - left
    }

    companion object {
        private var inst: VaultStore? = null

        @JvmStatic
        fun dir(s: MinecraftServer): Path = s.getWorldPath(LevelResource.ROOT).resolve("forever")

        @JvmStatic
        @Synchronized
        fun of(s: MinecraftServer): VaultStore {
            val i = inst
            // One instance per server object. A different server replaces it and re-reads
            // vault.json.
            if (i != null && i.server === s) return i
            return VaultStore(s).also { inst = it }
        }
    }
}

/*
 * Keeps the set of terminal positions and persists it to forever/terminals.json in the world
 * folder as {"v":1,"blocks":[[x,y,z],...]}. The set is loaded once when the store is built, and
 * every add or remove that changes it rewrites the whole file. The companion holds one store and
 * replaces it when a different server asks. contains, add and remove lock the instance.
 */
package world.forever.bank

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import net.minecraft.core.BlockPos
import net.minecraft.server.MinecraftServer
import net.minecraft.world.level.storage.LevelResource
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

class TerminalStore private constructor(private val server: MinecraftServer) {
    private val file: Path = server.getWorldPath(LevelResource.ROOT).resolve("forever").resolve("terminals.json")
    /**
     * Positions are packed with BlockPos.asLong; insertion order fixes the order written to the
     * file.
     */
    private val blocks = LinkedHashSet<Long>()

    init {
        // Any read or parse error is logged and loading stops; entries read before the error stay.
        try {
            if (Files.exists(file)) {
                for (e in JsonParser.parseString(Files.readString(file)).asJsonObject
                    .getAsJsonArray("blocks")) {
                    val a = e.asJsonArray
                    blocks.add(BlockPos(a[0].asInt, a[1].asInt, a[2].asInt).asLong())
                }
            }
        } catch (e: Exception) {
            ForeverBank.LOG.error("terminals.json unreadable; starting empty", e)
        }
    }

    @Synchronized
    fun contains(p: BlockPos): Boolean = p.asLong() in blocks

    @Synchronized
    fun add(p: BlockPos) {
        // A duplicate add leaves the set unchanged, so nothing is written.
        if (blocks.add(p.asLong())) save()
    }

    @Synchronized
    fun remove(p: BlockPos) {
        if (blocks.remove(p.asLong())) save()
    }

    private fun save() {
        val arr = JsonArray()
        for (b in blocks) {
            val pos = BlockPos.of(b)
            val a = JsonArray(); a.add(pos.x); a.add(pos.y); a.add(pos.z); arr.add(a)
        }
        val o = JsonObject(); o.addProperty("v", 1); o.add("blocks", arr)
        try {
            Files.createDirectories(file.parent)
            // Writing a temp file and moving it over atomically means the file holds either the
            // old or the new content. A failure is only logged, and the in-memory set keeps the
            // change.
            val t = file.resolveSibling("terminals.json.tmp")
            Files.writeString(t, o.toString())
            Files.move(t, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        } catch (e: IOException) {
            ForeverBank.LOG.error("terminals.json write failed", e)
        }
    }

    companion object {
        private var inst: TerminalStore? = null

        @Synchronized
        fun of(s: MinecraftServer): TerminalStore {
            val i = inst
            // The cached store is reused only for the same server; otherwise a new one is loaded
            // from that world's file.
            if (i != null && i.server == s) return i
            return TerminalStore(s).also { inst = it }
        }
    }
}

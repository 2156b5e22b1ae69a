/*
 * Keeps a log of JSON records, one per line: append serializes a record and writes it under a lock
 * with a forced flush, and readAll returns the parsable lines in file order.
 */
package world.forever.bank

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption

/**
 * Append-only JSON-lines file; each record is forced to disk on append.
 */
class Wal(private val path: Path) {
    private val lock = Any()

    init {
        Files.createDirectories(path.parent)
    }

    fun append(rec: JsonObject) {
        val line = Outbox.GSON.toJson(rec) + "\n"
        synchronized(lock) {
            // The channel is opened per append and closed by use, so no handle is held between
            // records.
            FileChannel.open(path, StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.APPEND).use { ch ->
                ch.write(ByteBuffer.wrap(line.toByteArray(StandardCharsets.UTF_8)))
                // force(false) flushes the content but not the file metadata.
                ch.force(false)
            }
        }
    }

    /** All records so far. Blank and unparsable lines are skipped. */
    fun readAll(): List<JsonObject> {
        if (!Files.exists(path)) return emptyList()
        return Files.readAllLines(path, StandardCharsets.UTF_8)
            .filterNot(::isBlankLine)
            .mapNotNull {
                try {
                    JsonParser.parseString(it).asJsonObject
                } catch (e: Exception) {
                    // A malformed or truncated line becomes null and is dropped by mapNotNull, so
                    // the other lines are still returned.
                    null
                }
            }
    }

    companion object {
        /** A record: type tag plus optional tx id. */
        @JvmStatic
        fun rec(type: String, tx: String?): JsonObject = JsonObject().apply {
            addProperty("t", type)
            if (tx != null) addProperty("tx", tx)
        }
    }
}

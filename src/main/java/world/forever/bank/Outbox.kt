package world.forever.bank

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.security.MessageDigest
import java.util.HexFormat

/**
 * append-only hash-chained log. each line is {"n", "prev", "body", "hash"} where
 * hash = sha256(prev + body) and prev is the previous line's hash (64 zeros for the first).
 *
 * appends serialize on [lock]; each line is written then forced to disk before append() returns.
 * recover() truncates a torn tail to the last newline and rebuilds (nextN, prev) from the last
 * complete line.
 */
class Outbox @Throws(IOException::class) constructor(
    private val path: Path,
) {
    /**
     * Guards nextN and prev, which must change together.
     */
    private val lock = Any()
    private var nextN: Long = 1
    private var prev: String = ZERO

    init {
        Files.createDirectories(path.parent)
        recover()
    }

    private fun recover() {
        if (!Files.exists(path)) return
        // truncate a torn tail (no closing newline)
        RandomAccessFile(path.toFile(), "rw").use { rf ->
            val len = rf.length()
            if (len > 0) {
                rf.seek(len - 1)
                if (rf.read() != '\n'.code) {
                    var pos = len - 1
                    while (pos > 0) {
                        rf.seek(pos - 1)
                        if (rf.read() == '\n'.code) break
                        pos--
                    }
                    // Example: "A\nBC" keeps "A\n". With no newline at all, pos reaches 0 and the
                    // file is emptied.
                    rf.setLength(pos) // truncate-to-pos keeps that newline
                }
            }
        }
        // rebuild (nextN, prev) from the last committed line
        var last: String? = null
        for (l in Files.readAllLines(path, StandardCharsets.UTF_8)) {
            if (!isBlankLine(l)) last = l
        }
        if (last != null) {
            // A malformed last line makes the constructor throw.
            val o = JsonParser.parseString(last).asJsonObject
            // A last line with n 7 makes the next append use n 8.
            nextN = o.get("n").asLong + 1
            prev = o.get("hash").asString
        }
    }

    /** append one record body; returns its envelope number n. thread-safe writer. */
    @Throws(IOException::class)
    fun append(body: JsonObject): Long {
        // HTML escaping is off, so characters like < and = are stored as written and the hash
        // covers exactly this text.
        val bodyText = GSON.toJson(body) // single line: compact serialization has no literal newline
        val n: Long
        synchronized(lock) {
            n = nextN
            val line = lineFor(n, prev, bodyText)
            FileChannel.open(
                path, StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.APPEND
            ).use { ch ->
                ch.write(ByteBuffer.wrap(line.toByteArray(StandardCharsets.UTF_8)))
                // Flushes the file content, not necessarily its metadata.
                ch.force(false) // fsync before returning
            }
            // advance AFTER the fsync, so prev always matches what's on disk
            prev = sha256Hex(prev + bodyText)
            nextN = n + 1
        }
        return n
    }

    companion object {
        @JvmField
        val GSON: Gson = GsonBuilder().disableHtmlEscaping().create()
        @JvmField
        val ZERO: String = "0".repeat(64)

        /** pure: the exact line append() writes for (n, prev, body). no fsync, no state. */
        @JvmStatic
        fun lineFor(n: Long, prev: String, bodyText: String): String {
            // Uses the same formula as append's update, so this hash becomes the next line's prev.
            val hash = sha256Hex(prev + bodyText)
            // bodyText is embedded as raw JSON, not as a quoted string.
            return "{\"n\":$n,\"prev\":\"$prev\",\"body\":$bodyText,\"hash\":\"$hash\"}\n"
        }

        /** lowercase SHA-256 hex of the utf-8 bytes of s */
        @JvmStatic
        fun sha256Hex(s: String): String =
            try {
                HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(s.toByteArray(StandardCharsets.UTF_8)))
            } catch (e: Exception) {
                // SHA-256 is a required algorithm on Java platforms, so this path is not expected
                // to run.
                throw IllegalStateException(e)
            }

        /** read every non-blank line as a JsonObject. */
        @JvmStatic
        @Throws(IOException::class)
        fun readAll(path: Path): List<JsonObject> {
            // A missing file reads as empty, while any malformed line throws.
            if (!Files.exists(path)) return emptyList()
            return Files.readAllLines(path, StandardCharsets.UTF_8)
                .filter { !isBlankLine(it) }
                .map { JsonParser.parseString(it).asJsonObject }
        }
    }
}

/** true when s is empty or only whitespace */
fun isBlankLine(s: String): Boolean = s.all { Character.isWhitespace(it) }

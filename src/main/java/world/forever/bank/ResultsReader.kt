/*
 * A single daemon thread polls the file on a fixed delay, reads bytes past the saved offset, and
 * splits them on newline bytes into lines for the consumer. offset and carry are touched only by
 * that thread, so they persist across polls without locking. After stop, the executor rejects new
 * tasks, so start cannot be called again.
 */
package world.forever.bank

import com.google.gson.JsonObject
import com.google.gson.JsonParser

import java.io.ByteArrayOutputStream
import java.io.RandomAccessFile
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.function.Consumer

/**
 * Tails an append-only JSON-lines file and hands each complete line, parsed
 * as a JSON object, to [sink]. A partial trailing line is held until its
 * newline arrives. On truncation (file shorter than offset) reading restarts
 * from 0.
 */
class ResultsReader(
    private val path: Path,
    private val sink: Consumer<JsonObject>,
) {
    private val exec: ScheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor { r ->
            Thread(r, "forever-bank-results").apply { isDaemon = true }
        }

    private var offset: Long = 0
    /**
     * Raw bytes of an unfinished line, kept across polls and decoded only once its newline
     * arrives.
     */
    private val carry = ByteArrayOutputStream()

    fun start(pollMillis: Int) {
        exec.scheduleWithFixedDelay({ poll() }, 0, pollMillis.toLong(), TimeUnit.MILLISECONDS)
    }

    fun stop() {
        exec.shutdownNow()
    }

    private fun poll() {
        try {
            if (!Files.exists(path)) return
            val buf: ByteArray =
                RandomAccessFile(path.toFile(), "r").use { f ->
                    val len = f.length()
                    if (len < offset) {
                        offset = 0
                        carry.reset()
                    }
                    // Returning here exits poll early, and use still closes the file.
                    if (len == offset) return
                    // At most 4 MiB per poll: with 10 MiB unread, this poll takes 4 MiB and later
                    // polls take the rest.
                    val b = ByteArray((len - offset).coerceAtMost(4L * 1024 * 1024).toInt())
                    f.seek(offset)
                    f.readFully(b)
                    offset += b.size
                    b
                }
            for (ch in buf) {
                // Byte 0x0A never occurs inside a multi-byte UTF-8 sequence, so splitting on raw
                // bytes never cuts a character; trim also drops a CR before it.
                if (ch.toInt() == '\n'.code) {
                    val line = carry.toString(StandardCharsets.UTF_8).trim()
                    carry.reset()
                    if (line.isEmpty()) continue
                    try {
                        sink.accept(JsonParser.parseString(line).asJsonObject)
                    } catch (e: Exception) {
                        // malformed lines, and lines the sink fails on, are logged and skipped
                        ForeverBank.LOG.warn("result line skipped: {}", e.toString())
                    }
                } else {
                    carry.write(ch.toInt())
                }
            }
        } catch (e: Exception) {
            ForeverBank.LOG.warn("results poll failed: {}", e.toString())
        }
    }
}

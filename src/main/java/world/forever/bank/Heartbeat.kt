package world.forever.bank

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import kotlin.jvm.JvmStatic
import net.minecraft.server.MinecraftServer

/**
 * Liveness file: server mode, player count and a timestamp, rewritten every
 * five seconds and removed when the server stops.
 *
 * Timestamped, not boolean: a crashed server leaves the file behind, and its
 * age shows how long it has been dark.
 */
object Heartbeat {
    @Volatile private var mode: String = "integrated"
    @Volatile private var players: Int = 0
    private var timer: ScheduledExecutorService? = null
    private var ticks = 0

    /** Main thread, every END_SERVER_TICK: a counter and two reads, no IO. */
    @JvmStatic fun tick(server: MinecraftServer) {
        // Fires on ticks 1, 21, 41 and so on, so values are fresh from the first tick.
        if (++ticks % 20 != 1) return   // about once a second
        mode = when {
            server.isDedicatedServer -> "dedicated"
            server.isPublished -> "lan"
            else -> "integrated"
        }
        players = server.playerCount
    }

    /**
     * SERVER_STARTED, before the Bank is constructed. The first write runs
     * immediately on the timer thread; later ones every five seconds.
     */
    @JvmStatic
    @Synchronized
    fun start(file: Path) {
        // A second start is a no-op; start and stop share one lock.
        if (timer != null) return
        timer = Executors.newSingleThreadScheduledExecutor { r ->
            Thread(r, "forever-heartbeat").apply { isDaemon = true }
        }
        // Until the first tick, writes report "integrated" and zero players.
        timer!!.scheduleAtFixedRate({ write(file) }, 0, 5, TimeUnit.SECONDS)
    }

    /** SERVER_STOPPING: stop the timer, let a write in progress end, and remove the file. */
    @JvmStatic
    @Synchronized
    fun stop(file: Path) {
        timer?.let { it.shutdownNow(); it.awaitTermination(2, TimeUnit.SECONDS) }
        timer = null
        try { Files.deleteIfExists(file) } catch (_: Exception) { /* best-effort */ }
    }

    private fun write(file: Path) {
        try {
            // ts is whole Unix seconds; mode and players come from fields the server thread sets.
            val json = """{"mode":"$mode","players":$players,"ts":${System.currentTimeMillis() / 1000}}"""
            // Same-directory temp + atomic rename: a reader never sees half a file.
            Files.createDirectories(file.parent)
            // The temp file sits beside the target so the atomic rename stays on one filesystem.
            val tmp = file.resolveSibling("${file.fileName}.tmp")
            Files.writeString(tmp, json)
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        } catch (t: Throwable) {
            // An exception escaping a fixed-rate task would cancel all later runs.
            ForeverBank.LOG.warn("heartbeat write failed", t)   // never throws out of a scheduled task
        }
    }
}

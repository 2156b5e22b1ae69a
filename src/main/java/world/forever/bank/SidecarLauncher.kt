package world.forever.bank

import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID

/**
 * Starts the sidecar worker for a world and keeps it running for the server's lifetime;
 * a shutdown hook stops it when the JVM exits.
 */
object SidecarLauncher {
    private var proc: Process? = null
    private var pidFile: Path? = null
    private var hooked = false
    private val HEX = Regex("[0-9a-f]{64}")

    /**
     * The attest section of the sidecar config. If the world directory has an `attest.toml`,
     * splice it in verbatim; otherwise fall back to the built-in core+link profiles.
     */
    @JvmStatic
    fun attestSection(dir: Path): String {
        val custom = dir.resolve("attest.toml")
        return if (Files.exists(custom)) {
            Files.readString(custom)
        } else {
            CORE_ATTEST_PROFILE
        }
    }

    /** The built-in attest profiles for the `forever.core` and `forever.link` namespaces. */
    const val CORE_ATTEST_PROFILE =
        """[[attest.profiles]]
ns = "forever.core"
kinds = ["death", "wither_kill"]
max_value_len = 64

[[attest.profiles]]
ns = "forever.link"
kinds = ["link"]
max_value_len = 64
"""

    /**
     * Backslashes are doubled before quotes are escaped; the other order would double the
     * backslash added for each quote. Example: C:\a"b becomes C:\\a\"b.
     */
    @JvmStatic fun esc(p: Path): String =
        p.toString().replace("\\", "\\\\").replace("\"", "\\\"")

    /** Render an allowlist of EndpointId hex strings as a TOML array, dropping invalid entries. */
    @JvmStatic
    fun hexList(ids: List<String?>?): String {
        val s = StringBuilder("[")
        var first = true
        if (ids != null) for (id in ids) {
            // A null entry becomes an empty string, which fails the pattern, so it is warned about
            // and dropped. Uppercase hex is accepted after lowercasing. A null or empty list
            // renders as [].
            val v = id?.trim()?.lowercase() ?: ""
            if (!HEX.matches(v)) {  // only 64-hex EndpointIds
                ForeverBank.LOG.warn("ignoring invalid EndpointId: {}", id)
                continue
            }
            // The separator depends on an entry having been written, so dropped entries leave no
            // stray comma.
            if (!first) s.append(", ")
            s.append('"').append(v).append('"')
            first = false
        }
        return s.append("]").toString()
    }

    // Remember how we were started, so the watchdog can relaunch.
    private var last: Pair<Config, Path>? = null
    private var restarts: Long = 0

    @JvmStatic
    @Synchronized
    fun start(cfg: Config, world: Path) {
        if (!cfg.sidecarAutostart) return
        // The launch arguments are stored even when start returns early below.
        last = Pair(cfg, world) // remember for the watchdog restart
        val binary = cfg.sidecarBinary
        if (binary.isNullOrBlank()) {
            ForeverBank.LOG.warn("sidecarBinary is not set in config/forever-bank.json; not starting the sidecar")
            return
        }
        try {
            val dir = world.resolve("forever")
            Files.createDirectories(dir)
            // Stable per-world identity.
            val idFile = dir.resolve("world_id")
            if (!Files.exists(idFile)) Files.writeString(idFile, UUID.randomUUID().toString())
            // Trimmed so a trailing newline in a hand-edited file does not end up in the id.
            val worldId = Files.readString(idFile).trim()
            val t = StringBuilder()
            t.append("world_id = \"").append(worldId).append("\"\n")
            t.append("data_dir = \"").append(esc(dir)).append("\"\n")
            t.append("outbox_path = \"").append(esc(dir.resolve("outbox.jsonl"))).append("\"\n")
            t.append("results_path = \"").append(esc(dir.resolve("results.jsonl"))).append("\"\n")
            t.append("settlement_path = \"").append(esc(dir.resolve("settlement.json"))).append("\"\n")
            t.append("audit_path = \"").append(esc(dir.resolve("audit.json"))).append("\"\n")
            t.append("\n[p2p]\nenabled = ").append(cfg.p2pEnabled)
                .append("\nopen_read = ").append(cfg.p2pOpenRead)
                .append("\nallowlist = ").append(hexList(cfg.p2pAllowlist)).append("\n")
            // A custom attest.toml replaces the built-in profiles entirely rather than adding to
            // them.
            t.append("\n").append(attestSection(dir)).append("\n")
            // Optional extra worker settings, spliced in verbatim when the file is present.
            val extra = dir.resolve("worker-extra.toml")
            if (Files.exists(extra)) t.append("\n").append(Files.readString(extra)).append("\n")
            // Optional settlement settings, spliced in verbatim when the file is present.
            val settle = dir.resolve("settle.toml")
            if (Files.exists(settle)) t.append("\n").append(Files.readString(settle)).append("\n")
            val toml = dir.resolve("sidecar.toml")
            // The config is rewritten on every start, including when an already running sidecar is
            // reused below.
            Files.writeString(toml, t.toString())

            val pf = dir.resolve("sidecar.pid")
            pidFile = pf
            val exe = Path.of(binary).fileName.toString()
            // Reuse a running sidecar only if the recorded pid is alive and runs our binary;
            // the pid may have been reused by an unrelated process.
            if (Files.exists(pf)) {
                val old = Files.readString(pf).trim().toLong()
                val alive = ProcessHandle.of(old).filter { isSidecarProcess(exe, it) }.isPresent
                if (alive) { ForeverBank.LOG.info("sidecar for this world already running (pid {})", old); return }
            }

            val pb = ProcessBuilder(binary)
            pb.environment()["FOREVER_CONFIG"] = toml.toString()
            pb.directory(dir.toFile())
            pb.redirectErrorStream(true)
            // Appending keeps earlier output across restarts, and stderr goes to the same file.
            pb.redirectOutput(ProcessBuilder.Redirect.appendTo(dir.resolve("sidecar.log").toFile()))
            val p = pb.start()
            proc = p
            Files.writeString(pf, p.pid().toString())
            // The flag keeps repeated starts from the watchdog from registering more than one
            // shutdown hook.
            if (!hooked) {
                hooked = true
                Runtime.getRuntime().addShutdownHook(Thread({ stop() }, "forever-sidecar-stop"))
            }
            ForeverBank.LOG.info("started sidecar for world {} (pid {})", worldId, p.pid())
        } catch (e: Exception) {
            ForeverBank.LOG.error("could not start the sidecar", e)
        }
    }

    /** The process is ours (alive and its command ends with our binary name). */
    private fun isSidecarProcess(exe: String, h: ProcessHandle): Boolean =
        h.isAlive && h.info().command().map { it.endsWith(exe) }.orElse(false)

    /**
     * Watchdog: if the worker has died, relaunch it with the configuration it was last started with.
     */
    @JvmStatic
    @Synchronized
    fun ensureRunning() {
        // The watchdog only covers a process this JVM launched. A reused sidecar leaves proc null,
        // so nothing is relaunched.
        val p = proc ?: return
        if (p.isAlive) return
        val (cfg, world) = last ?: return
        restarts++
        ForeverBank.LOG.error("sidecar exited (code {}); restarting it (restart #{})", p.exitValue(), restarts)
        proc = null
        // The dead pid's file is removed so start cannot match it against an unrelated process
        // that now has that pid.
        try { pidFile?.let { Files.deleteIfExists(it) } } catch (_: Exception) {}
        // Calling start while holding the lock is fine because the monitor is reentrant.
        start(cfg, world)
    }

    @JvmStatic
    @Synchronized
    fun stop() {
        proc?.let { if (it.isAlive) it.destroy() }
        proc = null
        try { pidFile?.let { Files.deleteIfExists(it) } } catch (_: Exception) {}
    }
}

/*
 * On a server join, onJoin normalizes the address, looks up that server's endpoint in the mirrors
 * map, and passes the lowercased id to start. start writes a per-server sidecar.toml, launches the
 * configured binary with FOREVER_CONFIG pointing at it, and records the pid. stop later destroys
 * that process. proc, pidFile and hooked are shared between start, stop and the shutdown hook, and
 * access to them is serialized by @Synchronized on start and stop.
 */
package world.forever.bank

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import net.fabricmc.loader.api.FabricLoader
import java.nio.file.Files
import java.nio.file.Path

/**
 * on joining a server, looks it up in config/forever-mirrors.json (the file is created with {}
 * if missing); if an EndpointId is configured for that server, it starts a second sidecar with
 * role="mirror" whose p2p allowlist holds only that endpoint, and logs the mirror's own
 * EndpointId once the sidecar has written it, so it can be handed to the server admin
 */
object MirrorLauncher {
    /**
     * Holds only a process launched by this JVM; a sidecar found already running through its pid
     * file is never assigned here.
     */
    private var proc: Process? = null
    private var pidFile: Path? = null
    private var hooked = false
    private val HEX = Regex("[0-9a-f]{64}")
    private val UNSAFE = Regex("[^a-z0-9._-]")

    // trims surrounding whitespace
    private fun strip(s: String) = s.trim { Character.isWhitespace(it) }

    @JvmStatic
    fun onJoin(addr: String) {
        try {
            val cfg = Config.load()
            val f = FabricLoader.getInstance().configDir.resolve("forever-mirrors.json")
            if (!Files.exists(f)) Files.writeString(f, "{}\n")
            val m: Map<String, String>? = Gson().fromJson(Files.readString(f), object : TypeToken<Map<String, String>>() {}.type)
            // The key is trimmed and lowercased, so "Play.Example.com " matches the entry
            // "play.example.com"; entries with uppercase keys never match.
            val key = strip(addr).lowercase()
            val id = m?.get(key)
            if (id == null) {
                ForeverBank.LOG.info("No mirror configured for {}. To verify this server, add \"{}\": \"<server's EndpointId>\" to {}", key, key, f)
                return
            }
            // The id is lowercased before start checks it, so an uppercase 64-hex entry still
            // passes the lowercase-only HEX pattern.
            start(cfg, key, strip(id).lowercase())
        } catch (e: Exception) {
            ForeverBank.LOG.error("mirror setup failed", e)
        }
    }

    @Synchronized
    private fun start(cfg: Config, key: String, primary: String) {
        // If autostart is disabled, the mirror is skipped and the log line still names
        // sidecarBinary.
        if (!cfg.sidecarAutostart || cfg.sidecarBinary.isNullOrBlank()) {
            ForeverBank.LOG.warn("sidecarBinary is not set in config/forever-bank.json; not starting the mirror")
            return
        }
        if (!HEX.matches(primary)) {
            ForeverBank.LOG.warn("mirror entry for {} is not a 64-hex EndpointId", key)
            return
        }
        stop() // one mirror at a time
        // Any character other than lowercase letters, digits, dot, underscore or hyphen becomes
        // "_"; for example "mc.host:25565" turns into the directory name "mc.host_25565".
        val safe = key.replace(UNSAFE, "_")
        val dir = FabricLoader.getInstance().gameDir.resolve("forever-mirrors").resolve(safe)
        Files.createDirectories(dir)
        // per-server working directory under forever-mirrors
        val toml = dir.resolve("sidecar.toml")
        val sb = StringBuilder()
        sb.append("world_id = \"mirror-").append(safe).append("\"\n")
        sb.append("role = \"mirror\"\n")
        sb.append("data_dir = \"").append(SidecarLauncher.esc(dir)).append("\"\n")
        sb.append("outbox_path = \"").append(SidecarLauncher.esc(dir.resolve("outbox.jsonl"))).append("\"\n")
        sb.append("results_path = \"").append(SidecarLauncher.esc(dir.resolve("results.jsonl"))).append("\"\n")
        sb.append("settlement_path = \"").append(SidecarLauncher.esc(dir.resolve("settlement.json"))).append("\"\n")
        sb.append("audit_path = \"").append(SidecarLauncher.esc(dir.resolve("audit.json"))).append("\"\n")
        sb.append("\n[p2p]\nenabled = true\nallowlist = ").append(SidecarLauncher.hexList(listOf(primary))).append("\n")
        Files.writeString(toml, sb.toString())
        // don't launch again if the recorded pid is still a live sidecar process
        pidFile = dir.resolve("sidecar.pid")
        // Only the file name of the binary is compared, so a recycled pid now owned by a different
        // program is not taken for a live mirror.
        val exe = Path.of(cfg.sidecarBinary).fileName.toString()
        if (Files.exists(pidFile!!)) {
            val old = Files.readString(pidFile!!).trim().toLong()
            val alive = ProcessHandle.of(old).filter { it.isAlive && it.info().command().map { c -> c.endsWith(exe) }.orElse(false) }
            if (alive.isPresent) { ForeverBank.LOG.info("mirror for {} already running (pid {})", key, old); return }
        }
        val pb = ProcessBuilder(cfg.sidecarBinary)
        pb.environment()["FOREVER_CONFIG"] = toml.toString()
        pb.directory(dir.toFile())
        pb.redirectErrorStream(true)
        pb.redirectOutput(ProcessBuilder.Redirect.appendTo(dir.resolve("sidecar.log").toFile()))
        val p = pb.start()
        proc = p
        // The pid is persisted so that a later start, even in a new game session, can detect this
        // sidecar through the check above.
        Files.writeString(pidFile!!, p.pid().toString())
        // The flag keeps the JVM to a single shutdown hook however many mirrors are started in
        // turn; that hook calls stop at exit.
        if (!hooked) {
            hooked = true
            Runtime.getRuntime().addShutdownHook(Thread({ stop() }, "forever-mirror-stop"))
        }
        ForeverBank.LOG.info("started mirror for {} (pid {})", key, p.pid())
        // read this mirror's own EndpointId once it's generated
        val idf = dir.resolve("endpoint_id")
        Thread({
            // The thread polls once a second for up to 60 tries, so if the sidecar never writes
            // endpoint_id it gives up silently after about a minute. Errors within an attempt are
            // swallowed and polling continues.
            repeat(60) {
                try {
                    Thread.sleep(1000)
                    if (Files.exists(idf)) {
                        ForeverBank.LOG.info("Your mirror EndpointId (give this to the server admin to allowlist): {}", Files.readString(idf).trim())
                        return@Thread
                    }
                } catch (_: Exception) {
                }
            }
        }, "forever-mirror-id").apply { isDaemon = true }.start()
    }

    @JvmStatic
    @Synchronized
    fun stop() {
        proc?.let { if (it.isAlive) it.destroy() }
        proc = null
        // Errors while deleting the pid file are ignored, so stop still completes when called from
        // the shutdown hook.
        try { pidFile?.let { Files.deleteIfExists(it) } } catch (_: Exception) {}
    }
}

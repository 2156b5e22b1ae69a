package world.forever.bank

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import net.fabricmc.loader.api.FabricLoader
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path

/** config/forever-bank.json. Relative paths are resolved with [resolve]. */
class Config {
    @JvmField
    var outboxPath: String = "sidecar/data/outbox.jsonl"
    @JvmField
    var resultsPath: String = "sidecar/data/results.jsonl"
    @JvmField
    var walPath: String = "config/forever-bank.wal.jsonl"
    @JvmField
    var pollMillis: Int = 250

    // start the sidecar together with the server.
    @JvmField
    var sidecarAutostart: Boolean = true
    @JvmField
    var sidecarBinary: String = ""
    @JvmField
    var sidecarConfig: String = "sidecar/sidecar.app.toml"
    @JvmField
    var sidecarLog: String = "sidecar/sidecar.log"

    // cooldown started when a player leaves Creative; held vault items are tainted at that point.
    @JvmField
    var creativeCooldownMinutes: Int = 60

    // upper bound on the items one deposit command may move (2304).
    @JvmField
    var maxDepositItemsPerCommand: Int = 4 * 36 * 16

    // issuance policy file.
    @JvmField
    var policyPath: String = "forever/policy.bin"

    // p2p policy flags.
    @JvmField
    var p2pEnabled: Boolean = false
    @JvmField
    var p2pOpenRead: Boolean = false
    @JvmField
    var p2pAllowlist: MutableList<String> = mutableListOf()

    // enables the DevnetScenario fixture driver; off by default.
    @JvmField
    var devnetScenario: Boolean = false

    // base URL of the hub.
    @JvmField
    var hubUrl: String = HUB_DEFAULT

    /** Resolve [rel] against [base], or against the game directory when [base] is unset. */
    fun resolve(rel: String): Path = (base ?: FabricLoader.getInstance().gameDir).resolve(rel)

    companion object {
        private val GSON: Gson = GsonBuilder().setPrettyPrinting().create()
        // Volatile so a base set on one thread is seen by resolve on another; while null, paths
        // resolve against the game directory.
        @JvmField
        @Volatile
        var base: Path? = null
        const val HUB_DEFAULT = "https://hub.example"
        const val OLD_TAILNET_HUB = "http://100.66.62.34:8797"

        @JvmStatic
        @Throws(IOException::class)
        fun load(): Config {
            val f = FabricLoader.getInstance().configDir.resolve("forever-bank.json")
            // First run writes the defaults, so the file always exists before it is read.
            if (!Files.exists(f)) Files.writeString(f, GSON.toJson(Config()))
            // Gson builds through the no-argument constructor, so keys absent from the file keep
            // their defaults here.
            val c = GSON.fromJson(Files.readString(f), Config::class.java)
            // migrate the old tailnet hub default to the current default and persist it.
            if (c.hubUrl == OLD_TAILNET_HUB) {
                c.hubUrl = HUB_DEFAULT
                Files.writeString(f, GSON.toJson(c))
            }
            return c
        }
    }
}

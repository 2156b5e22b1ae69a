package world.forever.bank

import java.nio.ByteBuffer
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.util.HexFormat
import kotlin.text.Charsets

/**
 * Bank policy: spawn-command rules + fraud guards, read from a binary policy file.
 *
 * Layout:
 *   uint16 ver(=1) | uint8 spawnCmds | uint8 creative | uint32 creativeCooldownMin |
 *   uint32 allowedModsBits | uint32 maxDepositItems | uint32 dailyCapDia | uint32 dailyCapNsc
 * All big-endian (ByteBuffer default). 24 bytes.
 */
data class Policy(
    @get:JvmName("spawnCommands") val spawnCommands: Int,
    @get:JvmName("creative") val creative: Int,
    @get:JvmName("creativeCooldownMin") val creativeCooldownMin: Long,
    @get:JvmName("allowedMods") val allowedMods: Long,
    @get:JvmName("maxDepositItems") val maxDepositItems: Long,
    @get:JvmName("dailyCapDia") val dailyCapDia: Long,
    @get:JvmName("dailyCapNsc") val dailyCapNsc: Long,
) {
    companion object {
        const val LEN = 24
        private const val KNOWN_MODS = 0x3L

        // Fallback policy: spawning and creative off, no mods allowed.
        @JvmStatic
        fun strict() =
            Policy(
                0,
                0,
                60,
                0,
                2304,
                64,
                64,
            )

        /**
         * Reads 4 bytes at an absolute offset as unsigned, e.g. FF FF FF FF gives 4294967295
         * rather than -1.
         */
        private fun u32(
            w: ByteBuffer,
            at: Int,
        ): Long = w.getInt(at).toLong() and 0xffffffffL

        @JvmStatic
        fun parse(b: ByteArray?): Policy? {
            if (b == null || b.size != LEN) return null
            val w = ByteBuffer.wrap(b) // big-endian by default
            // Reads the version from bytes 0-1. The fields below use absolute offsets, so the
            // buffer position this advances does not matter.
            if (w.short.toInt() != 1) return null // ver
            // Masks to 0..255 because Kotlin bytes are signed, so 0xFF becomes 255 rather than -1.
            val sc = b[2].toInt() and 0xff
            val cr = b[3].toInt() and 0xff
            // Only bits 0 and 1 are defined (KNOWN_MODS = 0x3), so a value such as 0x4 rejects the
            // whole file.
            val mods = u32(w, 8)
            // Reject out-of-range values and unknown mod bits.
            if (sc > 2 || cr > 2 || (mods and KNOWN_MODS.inv()) != 0L) return null
            return Policy(
                sc,
                cr,
                u32(w, 4),
                mods,
                u32(w, 12),
                u32(w, 16),
                u32(w, 20),
            )
        }

        @JvmStatic
        fun hashHex(raw: ByteArray): String =
            try {
                val d = MessageDigest.getInstance("SHA-256")
                // The domain prefix makes this digest differ from a plain SHA-256 of the file
                // bytes.
                d.update("forever/policy/v1".toByteArray(Charsets.US_ASCII))
                d.update(raw)
                HexFormat.of().formatHex(d.digest())
            } catch (e: Exception) {
                // SHA-256 is required on every Java platform.
                throw IllegalStateException(e) // unreachable on a healthy JVM
            }

        // Loads the policy from file, falling back to strict on any problem.
        @JvmStatic
        fun load(file: Path): Policy {
            try {
                if (!Files.exists(file)) {
                    ForeverBank.LOG.info("No policy file at {}; using strict", file)
                    return strict()
                }
                val raw = Files.readAllBytes(file)
                val p =
                    parse(raw) ?: run {
                        ForeverBank.LOG.error("Invalid policy file {}; using strict", file)
                        return strict()
                    }
                ForeverBank.LOG.info("Policy loaded: hash {} spawnCommands={}", hashHex(raw), p.spawnCommands)
                return p
            } catch (e: Exception) {
                ForeverBank.LOG.error("Policy load failed; using strict", e)
                return strict()
            }
        }

        /** Which command tokens to check for spawn-policy violations. `minecraft:` prefix stripped on tokens */
        private val SPAWNERS = setOf("give", "item", "loot")

        /** Scan the whole raw command (handles `execute ... run give ...` wrappers). */
        @JvmStatic
        fun isSpawnCommand(command: String): Boolean {
            val t =
                command
                    .trim()
                    .removePrefix("/")
                    .split("\\s+".toRegex())
            for (i in t.indices) {
                // Only the first token and any token right after "run" count, so "execute as @a
                // run minecraft:give" matches but "say give" does not.
                if (i == 0 || t[i - 1] == "run") {
                    var c = t[i].lowercase()
                    if (c.startsWith("minecraft:")) c = c.substring("minecraft:".length)
                    if (c in SPAWNERS) return true
                }
            }
            return false
        }
    }
}

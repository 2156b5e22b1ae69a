package world.forever.bank

import com.google.gson.JsonObject
import java.security.MessageDigest
import java.util.UUID

/**
 * Chat-code account links: normalising and hashing link codes, and the
 * "link" fact recorded when a player claims a code.
 */
object AccountLink {
    /**
     * Namespace tag added to every link fact, alongside the fields EventAttest.fact sets.
     */
    const val NS = "forever.link"

    private val CODE = Regex("^[A-Z0-9]{6,12}$")

    /** Trimmed, uppercased and with dashes stripped; null when the result
     * isn't 6 to 12 letters or digits. */
    fun normalise(code: String): String? {
        // Uppercasing comes before the pattern check, so "ab-12-cd" normalises to "AB12CD".
        val c = code.trim().uppercase().replace("-", "")
        return if (CODE.matches(c)) c else null
    }

    /** Lowercase hex of sha256 over the UTF-8 bytes of the code.
     */
    fun hash(code: String): String =
        MessageDigest.getInstance("SHA-256").digest(code.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    /**
     * The fact carries only the hash of the code, never the code itself.
     */
    fun fact(player: UUID, code: String, tick: Long): JsonObject =
        EventAttest.fact("link", player, hash(code), tick)
            .apply { addProperty("ns", NS) }
}

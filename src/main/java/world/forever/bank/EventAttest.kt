package world.forever.bank

import com.google.gson.JsonObject
import java.util.UUID
import kotlin.jvm.JvmStatic
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.entity.boss.wither.WitherBoss

/**
 * Attestation events: player deaths and player kills of the Wither, each written
 * to the bank as an `attest` object of its own `kind`.
 *
 * Player deaths are told apart from mob deaths by entity class, not by the
 * victim's UUID.
 */
object EventAttest {

    const val NS = "forever.core"

    /**
     * Attestation object. {@code kind} is "death" or "wither_kill".
     * Fields: type/ns/kind/subject, plus value (a death's damage type, or the
     * killed entity for a wither kill) and tick (overworld game time).
     */
    @JvmStatic
    fun fact(kind: String, subject: UUID, value: String, tick: Long): JsonObject {
        // Every attestation has the same six fields; only kind and value change between death and
        // wither_kill.
        val o = JsonObject()
        o.addProperty("type", "attest")
        o.addProperty("ns", NS)
        o.addProperty("kind", kind)
        o.addProperty("subject", BankBook.hex(subject))
        o.addProperty("value", value)
        o.addProperty("tick", tick)
        return o
    }

    /**
     * A player's death; value is the damage type's registered name.
     */
    @JvmStatic
    fun death(player: UUID, damageType: String, tick: Long): JsonObject =
        fact("death", player, damageType, tick)

    /** A player's kill of the Wither. */
    @JvmStatic
    fun witherKill(killer: UUID, tick: Long): JsonObject =
        fact("wither_kill", killer, "minecraft:wither", tick)

    /** Wire death attestations into the bank. */
    @JvmStatic
    fun register() {
        ServerLivingEntityEvents.AFTER_DEATH.register { entity, source ->
            val bank = Bank.current() ?: return@register
            // With no server there is no game time to stamp, so the death goes unrecorded.
            val server = entity.level().server ?: return@register
            // Overworld time gives deaths in every dimension one shared clock.
            val tick = server.overworld().gameTime
            when (entity) {
                // Real players only, by concrete class.
                is ServerPlayer -> bank.attest(
                    death(entity.uuid, source.typeHolder().registeredName, tick)
                )
                // Only the wither proper, and only PLAYER kills — a mob or the
                // boss's own damage never produces a wither_kill attestation.
                is WitherBoss -> {
                    // A killer that is not a player ends the handler without writing anything.
                    val killer = source.entity as? ServerPlayer ?: return@register
                    bank.attest(witherKill(killer.uuid, tick))
                }
                else -> {}
            }
        }
    }
}

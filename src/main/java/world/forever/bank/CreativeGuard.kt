package world.forever.bank

import net.minecraft.server.MinecraftServer
import java.util.HashSet
import java.util.UUID

/** Taints the vault items a player still holds on leaving Creative and starts a cooldown.
 *  Scans the player list once every 20 ticks. */
class CreativeGuard {

    private val inCreative = HashSet<UUID>()
    private var tick = 0

    fun onTick(server: MinecraftServer, bank: Bank, cfg: Config) {
        // Counts every call, so the scan runs on each 20th tick; a switch into and back out of
        // Creative between two scans is missed.
        if (++tick % 20 != 0) return
        for (p in server.playerList.players) {
            val now = p.isCreative()
            val was = p.uuid in inCreative
            if (now && !was) inCreative += p.uuid
            if (!now && was) {
                inCreative -= p.uuid
                // anything still held is tainted
                val d = Vault.count(p, Amounts.DIA)
                val n = Vault.count(p, Amounts.NSC)
                if (d > 0) bank.taint(p.uuid, Amounts.DIA, d * 1000L, "left_creative")
                if (n > 0) bank.taint(p.uuid, Amounts.NSC, n * 1000L, "left_creative")
                // Long math avoids Int overflow: 60 minutes gives 3,600,000 ms past now.
                bank.blockFor(p.uuid, System.currentTimeMillis() + cfg.creativeCooldownMinutes * 60_000L)
            }
        }
    }
}

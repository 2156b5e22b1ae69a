package world.forever.bank

import com.mojang.authlib.GameProfile
import net.fabricmc.fabric.api.entity.FakePlayer
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents
import net.minecraft.core.BlockPos
import net.minecraft.server.MinecraftServer
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.EntitySpawnReason
import net.minecraft.world.entity.EntityTypes
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.level.levelgen.Heightmap
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID

/** Devnet fixture driver. While enabled, it checks the vault store directory once per server
 *  second for link.request, redeem.request and scenario.request files and consumes each one
 *  by an atomic rename. A scenario deposits nether stars and wheat for a fake miner, lets the
 *  miner die in lava and has a fake hunter kill a wither, one step after another. */
object DevnetScenario {

    const val NS = "forever.devnet"

    @JvmField
    val MINER: UUID = UUID.nameUUIDFromBytes("forever-devnet:miner".toByteArray())
    @JvmField
    val HUNTER: UUID = UUID.nameUUIDFromBytes("forever-devnet:hunter".toByteArray())

    /** Amounts deposited for the fake miner. */
    const val STARS = 64
    const val WHEAT = 64

    private var step = -1 // -1 = idle; 0+ = scenario in progress
    private var at = 0L   // tickCount the last step ran

    fun register(enabled: () -> Boolean) {
        ServerTickEvents.END_SERVER_TICK.register { server ->
            if (step < 0) {
                // The enabled flag and the one-second poll gate only the idle state; a started
                // scenario runs to its end even if the flag turns off.
                if (!enabled() || server.tickCount % 20 != 0) return@register
                linkRequest(server)
                redeemRequest(server)
                val req = VaultStore.dir(server).resolve("scenario.request")
                // Without a bank the request stays in place and is retried next second.
                if (!Files.exists(req) || Bank.current() == null) return@register
                // Renaming first consumes the request exactly once; the timestamp suffix keeps
                // earlier done files apart.
                Files.move(
                    req, req.resolveSibling("scenario.done-" + System.currentTimeMillis()),
                    StandardCopyOption.ATOMIC_MOVE
                )
                ForeverBank.LOG.info("devnet scenario: starting")
                step = 0
                at = server.tickCount.toLong()
            }
            // a failing step aborts the whole scenario
            val gap = server.tickCount - at
            try {
                // Step 0 runs on the same tick the scenario starts; step 1 waits 100 ticks after
                // it and step 2 another 40.
                if (step == 0) {
                    depositStars(server); step = 1; at = server.tickCount.toLong()
                } else if (step == 1 && gap >= 100) {
                    minerDiesInLava(server); step = 2; at = server.tickCount.toLong()
                } else if (step == 2 && gap >= 40) {
                    hunterKillsWither(server); step = -1
                    ForeverBank.LOG.info("devnet scenario: done")
                }
            } catch (e: Exception) {
                // The request was already renamed, so nothing restarts until a new
                // scenario.request appears.
                step = -1
                ForeverBank.LOG.error("devnet scenario failed at a step; it will not retry", e)
            }
        }
    }

    /** Consumes link.request (`hunter <code>`, otherwise the miner with the last word as code)
     *  and links the matching fake player with that code. */
    private fun linkRequest(server: MinecraftServer) {
        val req = VaultStore.dir(server).resolve("link.request")
        if (!Files.exists(req)) return
        val bank = Bank.current() ?: return
        val parts = Files.readString(req).trim().split(Regex("\\s+"))
        val hunter = parts.size == 2 && parts[0] == "hunter"
        // The file is renamed before linking, so a failing link does not cause it to be read
        // again.
        Files.move(
            req, req.resolveSibling("link.done-${System.currentTimeMillis()}"),
            StandardCopyOption.ATOMIC_MOVE
        )
        val level = server.overworld()
        val p = if (hunter) fake(level, HUNTER, "fm-devnet-hunter")
        else fake(level, MINER, "fm-devnet-miner")
        bank.link(p, parts.last())
        ForeverBank.LOG.info("devnet scenario: fake {} linked with a code", if (hunter) "hunter" else "miner")
    }

    /** Consumes redeem.request (`<miner|hunter> <item id> <count>`) and redeems that many of
     *  the item for the matching fake player; an unparsable count redeems 0. */
    private fun redeemRequest(server: MinecraftServer) {
        val req = VaultStore.dir(server).resolve("redeem.request")
        if (!Files.exists(req)) return
        val bank = Bank.current() ?: return
        val parts = Files.readString(req).trim().split(Regex("\\s+"))
        Files.move(
            req, req.resolveSibling("redeem.done-${System.currentTimeMillis()}"),
            StandardCopyOption.ATOMIC_MOVE
        )
        // Malformed requests are still consumed, just dropped; any first word other than hunter
        // selects the miner.
        if (parts.size != 3) return
        val item = Vault.byId(parts[1]) ?: return
        val level = server.overworld()
        val p = if (parts[0] == "hunter") fake(level, HUNTER, "fm-devnet-hunter")
        else fake(level, MINER, "fm-devnet-miner")
        bank.redeem(p, 0, 0, item, parts[2].toIntOrNull() ?: 0)
        ForeverBank.LOG.info("devnet scenario: fake {} redeems {} {}", parts[0], parts[2], parts[1])
    }

    private fun fake(level: ServerLevel, id: UUID, name: String): FakePlayer =
        FakePlayer.get(level, GameProfile(id, name))

    private fun ground(level: ServerLevel, x: Int, z: Int): BlockPos {
        // Loads the chunk before the heightmap lookup; shr 4 gives the chunk coordinate, e.g. 8
        // gives 0 and -1 gives -1.
        level.getChunk(x shr 4, z shr 4)
        val y = level.getHeight(
            Heightmap.Types.MOTION_BLOCKING, x, z
        )
        return BlockPos(x, y, z)
    }

    /** Step 1: places and registers a vault barrel if none exists, then attests a bootstrap
     *  grant for each stock and deposits the nether stars and wheat for the fake miner. */
    private fun depositStars(server: MinecraftServer) {
        val level = server.overworld()
        val bank = Bank.current() ?: throw IllegalStateException("bank not ready")
        val vs = VaultStore.of(server)
        // A barrel is placed only when no vault is registered; an existing one is reused.
        if (vs.size() == 0) {
            val pos = ground(level, 0, 0)
            level.setBlockAndUpdate(pos, Blocks.BARREL.defaultBlockState())
            vs.add(pos)
            // Forcing the chunk keeps the barrel loaded for the later steps.
            level.setChunkForced(pos.x shr 4, pos.z shr 4, true)
            ForeverBank.LOG.info("devnet scenario: vault barrel registered at {}", pos.toShortString())
        }

        val miner = fake(level, MINER, "fm-devnet-miner")
        // stars: attested grant, then deposited
        var t = level.gameTime
        // Each grant is attested before its items are added and deposited.
        bank.attest(EventAttest.fact("bootstrap_grant", MINER, "minecraft:nether_star:$STARS", t)
            .also { it.addProperty("ns", NS) })
        miner.inventory.add(ItemStack(Items.NETHER_STAR, STARS))
        bank.deposit(miner, STARS, 0)

        // wheat: attested grant, then deposited
        t = level.gameTime
        bank.attest(EventAttest.fact("bootstrap_grant", MINER, "minecraft:wheat:$WHEAT", t)
            .also { it.addProperty("ns", NS) })
        miner.inventory.add(ItemStack(Items.WHEAT, WHEAT))
        bank.deposit(miner, 0, 0, Items.WHEAT, WHEAT)
    }

    /** Step 2: the fake miner dies to lava. */
    private fun minerDiesInLava(server: MinecraftServer) {
        val level = server.overworld()
        val miner = fake(level, MINER, "fm-devnet-miner")
        miner.die(level.damageSources().lava())
    }

    /** Step 3: the fake hunter kills a freshly spawned wither with player-attack damage;
     *  throws if the wither survives. */
    private fun hunterKillsWither(server: MinecraftServer) {
        val level = server.overworld()
        val hunter = fake(level, HUNTER, "fm-devnet-hunter")
        val wither = EntityTypes.WITHER.create(level, EntitySpawnReason.COMMAND)
            ?: throw IllegalStateException("could not create a wither")
        val pos = ground(level, 8, 8).above(2)
        wither.setPos(pos.x + 0.5, pos.y.toDouble(), pos.z + 0.5)
        level.addFreshEntity(wither)
        // up to five hits in case one is not lethal
        for (i in 0 until 5) {
            if (wither.isDeadOrDying) break
            // Clearing the invulnerable time keeps a follow-up hit from being ignored by the hurt
            // cooldown.
            wither.setInvulnerableTime(0)
            // The player-attack source names the hunter as the killer.
            wither.hurtServer(level, level.damageSources().playerAttack(hunter), 10000.0f)
        }
        if (!wither.isDeadOrDying) {
            // A surviving wither is removed before failing so it does not stay in the world.
            wither.discard()
            throw IllegalStateException("the wither did not die")
        }
    }
}

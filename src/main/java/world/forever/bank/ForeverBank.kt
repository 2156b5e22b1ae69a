/*
 * Starts the bank on the server and wires it into commands, player joins and ticks. Commands are
 * registered at init, but the Bank only exists after SERVER_STARTED has loaded the config, fixed
 * the forever/ paths under the world root, and started the heartbeat and command policy. Every
 * hook reads the shared `bank` field and does nothing while it is null, so a failed start leaves
 * the server running without the bank. SERVER_STOPPING stops the results poller, closes and clears
 * the Bank, then stops the sidecars and the heartbeat.
 */
package world.forever.bank

import java.nio.file.Files
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import net.fabricmc.api.ModInitializer
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents
import net.minecraft.world.level.storage.LevelResource

class ForeverBank : ModInitializer {

    companion object {
        @JvmField val LOG: Logger = LoggerFactory.getLogger("forever_bank")
        @Volatile private var bank: Bank? = null
        private var results: ResultsReader? = null
    }

    private var cfg: Config? = null   // resolved at SERVER_STARTED; null = not ready
    private val guard = CreativeGuard()

    override fun onInitialize() {
        // No config yet → scenario disabled.
        DevnetScenario.register { cfg?.devnetScenario ?: false }
        // The lambda hands commands a supplier, so each command reads the current `bank` when it
        // runs rather than the null present at registration.
        CommandRegistrationCallback.EVENT.register { dispatcher, _, _ -> BankCommands.register(dispatcher) { bank } }

        ServerLifecycleEvents.SERVER_STARTED.register { server ->
            try {
                // `cfg` is set before anything below can throw, so after a failed start the
                // heartbeat still ticks while `bank` stays null.
                val c = Config.load().also { cfg = it }
                Config.base = server.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize()
                c.outboxPath = "forever/outbox.jsonl"
                c.resultsPath = "forever/results.jsonl"
                c.walPath = "forever/bank.wal.jsonl"
                Files.createDirectories(Config.base!!.resolve("forever"))
                // The heartbeat starts before the Bank is constructed.
                Heartbeat.start(c.resolve(c.outboxPath).resolveSibling("mc_status.json"))
                CommandGate.policy = Policy.load(c.resolve(c.policyPath))
                val b = Bank(server, c)
                bank = b
                // The callback captures the local `b`, so results go to this Bank instance even
                // after the field is cleared.
                results = ResultsReader(c.resolve(c.resultsPath)) { b.onResult(it) }.also { it.start(c.pollMillis) }
                LOG.info("Forever Bank ready (outbox {}, results {})", c.outboxPath, c.resultsPath)
                // Launch the sidecars only after the bank is up.
                SidecarLauncher.start(c, Config.base!!)
            } catch (e: Exception) {
                LOG.error("Forever Bank failed to start; commands will report 'not ready'", e)
            }
        }
        ServerLifecycleEvents.SERVER_STOPPING.register {
            // The poller stops before the Bank closes, so no result arrives at a closed Bank.
            results?.stop()
            bank?.close()
            bank = null
            SidecarLauncher.stop()
            cfg?.let { Heartbeat.stop(it.resolve(it.outboxPath).resolveSibling("mc_status.json")) }
        }

        // Deliver a player's banked items whenever they join.
        ServerPlayConnectionEvents.JOIN.register { handler, _, _ -> bank?.deliver(handler.player.uuid) }

        ServerTickEvents.END_SERVER_TICK.register { server ->
            val b = bank; val c = cfg
            if (b != null && c != null) { guard.onTick(server, b, c); b.tick(server) }
            // Runs even when the Bank failed to start.
            if (c != null) Heartbeat.tick(server)
        }
    }
}

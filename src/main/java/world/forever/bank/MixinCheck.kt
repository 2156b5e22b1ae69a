package world.forever.bank

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents
import net.minecraft.commands.Commands
import net.minecraft.world.level.Level
import net.minecraft.world.level.ServerExplosion

/**
 * runtime self-check of the mixins: once the server has started, logs a single INFO line telling
 * whether the explosion (ServerExplosion), mob-break (Level) and command-taint (Commands) handlers
 * are present on their target classes.
 */
object MixinCheck {

    // true when c declares a method whose name contains marker
    private fun has(c: Class<*>, marker: String): Boolean =
        c.declaredMethods.any { it.name.contains(marker) }

    @JvmStatic
    fun register() {
        // Checked after start, once the target classes are loaded. Names are matched by substring
        // so a prefixed handler name still counts as present.
        ServerLifecycleEvents.SERVER_STARTED.register { _ ->
            ForeverBank.LOG.info(
                "mixin self-check: explosion={} mobBreak={} commandTaint={}",
                has(ServerExplosion::class.java, "forever\$spareVault"),
                has(Level::class.java, "forever\$noMobBreak"),
                has(Commands::class.java, "forever\$before")
            )
        }
    }
}

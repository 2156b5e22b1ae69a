/*
 * Registers VaultGuard, Terminal, MixinCheck and EventAttest at mod start, and adds the bank
 * commands each time commands are registered.
 */
package world.forever.bank

import net.fabricmc.api.ModInitializer
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback

class VaultInit : ModInitializer {
	override fun onInitialize() {
		VaultGuard.register()
		Terminal.register()
		MixinCheck.register()
		EventAttest.register()

		CommandRegistrationCallback.EVENT.register { d, ctx, env ->
			VaultCommands.register(d, ctx, env)
		}
	}
}

package world.forever.bank

import java.util.UUID
import net.fabricmc.api.ClientModInitializer
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents
import net.minecraft.client.Minecraft

class ForeverBankClient : ClientModInitializer {
    override fun onInitializeClient() {
        // Explicit hook: a real join needs the caller's credentials.
        SpBridge.joiner = { serverId -> joinServer(serverId) }

        // Start the mirror on joining a multiplayer server; integrated servers are skipped.
        ClientPlayConnectionEvents.JOIN.register { _, _, client ->
            if (client.singleplayerServer != null) return@register
            // No server entry means there is no address, so no mirror starts.
            val sd = client.currentServer ?: return@register
            MirrorLauncher.onJoin(sd.ip)
        }
        // Stopped on every disconnect, including when no mirror was started.
        ClientPlayConnectionEvents.DISCONNECT.register { _, _ -> MirrorLauncher.stop() }
    }

    private fun joinServer(serverId: String): Pair<UUID, String> {
        val mc = Minecraft.getInstance()
        val u = mc.user
        // Registers the join with the session service using this client's own account.
        mc.services().sessionService().joinServer(u.profileId, u.accessToken, serverId)
        // Returns the profile id that was just registered, with the account name.
        return u.profileId to u.name
    }
}

// Stand-in for Minecraft, written from Forever Bank's calls: not the game.
package net.minecraft.client;

import java.util.UUID;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.Services;
import org.slf4j.LoggerFactory;

/** The client: its user, the integrated server in singleplayer, the server it is connected to. */
public class Minecraft {
    private static Minecraft instance;
    private final User user;
    /** Sign-in service stand-in: records the join in the log; it can't reach Mojang. */
    private final Services services = new Services((UUID id, String token, String serverId) ->
        LoggerFactory.getLogger("Minecraft").info("session join: {} joins server id {}", id, serverId));
    public MinecraftServer singleplayerServer;
    public ServerData currentServer;

    public Minecraft(User user) { this.user = user; instance = this; }
    public static Minecraft getInstance() { return instance; }
    public User getUser() { return user; }
    public Services services() { return services; }
    public MinecraftServer getSingleplayerServer() { return singleplayerServer; }
    public ServerData getCurrentServer() { return currentServer; }
}

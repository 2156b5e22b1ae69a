// Stand-in for Minecraft, written from Forever Bank's calls: not the game.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionLevel;
import net.minecraft.world.entity.Entity;

/** Who runs a command. Feedback prints as "[NAME] text", failures as "[NAME] ! text". */
public class CommandSourceStack {
    private final MinecraftServer server;
    private final ServerLevel level;
    private final Entity entity;
    private final String name;
    private final PermissionLevel permission;

    public CommandSourceStack(MinecraftServer server, ServerLevel level, Entity entity, String name, PermissionLevel permission) {
        this.server = server;
        this.level = level;
        this.entity = entity;
        this.name = name;
        this.permission = permission;
    }

    public MinecraftServer getServer() { return server; }
    public ServerLevel getLevel() { return level; }
    public Entity getEntity() { return entity; }
    public String getTextName() { return name; }
    public boolean hasPermission(PermissionLevel level) { return permission.compareTo(level) >= 0; }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer p) return p;
        throw new CommandSyntaxException("A player is required to run this command here");
    }

    private String who() { return entity instanceof ServerPlayer p ? p.name() : "console"; }
    /**
     * The broadcastToAdmins flag is ignored and the text goes to standard output, unlike
     * Minecraft, which sends it to the source and, when the flag is set, to operators.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) { System.out.println("[" + who() + "] " + message.get().getString()); }
    public void sendFailure(Component message) { System.out.println("[" + who() + "] ! " + message.getString()); }
}

// Stand-in for Minecraft, written from Forever Bank's calls: not the game.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import java.util.OptionalInt;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.permissions.PermissionLevel;
import net.minecraft.util.Prediction;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** Messages to the player print as "[NAME] text". */
public class ServerPlayer extends Player {
    private final MinecraftServer server;
    public final ServerGamePacketListenerImpl connection = new ServerGamePacketListenerImpl(this);
    private boolean creative;
    private int menuIds;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
    }

    @Override public ServerLevel level() { return (ServerLevel) level; }
    @Override public boolean isCreative() { return creative; }
    public void setCreative(boolean creative) { this.creative = creative; }
    public String name() { return getGameProfile().name(); }
    public void sendSystemMessage(Component c) { System.out.println("[" + name() + "] " + c.getString()); }

    public PermissionLevel permissionLevel() {
        return server.getPlayerList().isOp(getGameProfile()) ? PermissionLevel.OWNERS : PermissionLevel.ALL;
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(server, level(), this, name(), permissionLevel());
    }

    /**
     * Menu ids here count up without limit and a null menu is not checked; the game cycles ids
     * from 1 to 100 and returns an empty OptionalInt when no menu is made.
     */
    public OptionalInt openMenu(MenuProvider provider) {
        closeContainer();
        containerMenu = provider.createMenu(++menuIds, getInventory(), this);
        System.out.println("[" + name() + "] opened " + provider.getDisplayName().getString());
        containerMenu.broadcastChanges();
        return OptionalInt.of(menuIds);
    }

    public void closeContainer() {
        if (containerMenu == null) return;
        containerMenu.removed(this);
        containerMenu = null;
    }

    /** No item entities here: the stack is reported as lying at the player's feet. */
    public void drop(ItemStack st, boolean throwRandomly, Prediction prediction) {
        System.out.println("[" + name() + "] dropped " + st);
    }

    /** Players respawn at once, keeping their inventory. */
    @Override public void die(DamageSource source) {
        super.die(source);
        health = maxHealth;
    }
}

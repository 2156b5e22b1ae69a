// Stand-in for fabric-permissions-api, written from Forever Bank's calls: with no permissions provider it falls back to the permission level.
package me.lucko.fabric.api.permissions.v0;

import java.util.function.Predicate;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionLevel;
import net.minecraft.world.entity.Entity;

public final class Permissions {
    private Permissions() {}

    public static Predicate<CommandSourceStack> require(String permission, PermissionLevel level) {
        return source -> source.hasPermission(level);
    }

    public static boolean check(Entity entity, String permission, PermissionLevel level) {
        return entity instanceof ServerPlayer p && p.permissionLevel().compareTo(level) >= 0;
    }
}

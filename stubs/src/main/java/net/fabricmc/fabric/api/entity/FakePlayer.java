// Stand-in for Fabric API, written from Forever Bank's calls.
package net.fabricmc.fabric.api.entity;

import com.mojang.authlib.GameProfile;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** A server-side player with no connection, one per level and profile; not in the player list. */
public class FakePlayer extends ServerPlayer {
    private static final Map<ServerLevel, Map<GameProfile, FakePlayer>> CACHE = new HashMap<>();

    /**
     * Fabric API's FakePlayer also gets a packet-dropping network handler; this stub sets none.
     */
    protected FakePlayer(ServerLevel level, GameProfile profile) { super(level.getServer(), level, profile); }

    public static FakePlayer get(ServerLevel level, GameProfile profile) {
        return CACHE.computeIfAbsent(level, l -> new HashMap<>()).computeIfAbsent(profile, p -> new FakePlayer(level, p));
    }
}

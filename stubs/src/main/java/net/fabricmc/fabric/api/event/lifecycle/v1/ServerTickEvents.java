// Stand-in for Fabric API, written from Forever Bank's calls.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;

public final class ServerTickEvents {
    public static final Event<EndTick> END_SERVER_TICK = new Event<>(EndTick.class);

    @FunctionalInterface public interface EndTick { void onEndTick(MinecraftServer server); }

    private ServerTickEvents() {}
}

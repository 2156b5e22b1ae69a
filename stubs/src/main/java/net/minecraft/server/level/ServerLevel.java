// Stand-in for Minecraft, written from Forever Bank's calls: not the game.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final Set<Long> forced = new LinkedHashSet<>();
    private final List<Entity> entities = new ArrayList<>();

    public ServerLevel(MinecraftServer server) { this.server = server; }
    @Override public MinecraftServer getServer() { return server; }
    /**
     * Here a tick only advances game time and drops removed entities; the game's tick also runs
     * entities, block entities and chunks.
     */
    public void tick() { gameTime++; entities.removeIf(Entity::isRemoved); }

    /** Chunk x, z packed as the game does; true when the set changed. */
    public boolean setChunkForced(int x, int z, boolean force) {
        long k = (long) x & 0xFFFFFFFFL | ((long) z & 0xFFFFFFFFL) << 32;
        return force ? forced.add(k) : forced.remove(k);
    }

    public Set<Long> getForcedChunks() { return forced; }
    public boolean addFreshEntity(Entity e) { return entities.add(e); }
    public Map<BlockPos, BlockState> blocks() { return blocks; }
    public Map<BlockPos, BlockEntity> blockEntities() { return blockEntities; }
}

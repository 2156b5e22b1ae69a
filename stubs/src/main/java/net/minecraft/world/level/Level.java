// Stand-in for Minecraft, written from Forever Bank's calls: not the game.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/** A flat world: stone up to y=64, air above, unless a block was set. Every chunk is loaded. */
public abstract class Level {
    public static final int GROUND = 64;
    protected final Map<BlockPos, BlockState> blocks = new HashMap<>();
    protected final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    protected long gameTime;
    private final DamageSources damageSources = new DamageSources();

    public abstract MinecraftServer getServer();
    public long getGameTime() { return gameTime; }
    public DamageSources damageSources() { return damageSources; }

    public BlockState getBlockState(BlockPos p) {
        BlockState s = blocks.get(p);
        return s != null ? s : (p.getY() <= GROUND ? Blocks.STONE : Blocks.AIR).defaultBlockState();
    }

    public BlockEntity getBlockEntity(BlockPos p) { return blockEntities.get(p); }

    /**
     * Flags are ignored and this always returns true; the game returns false when the state is
     * unchanged and uses flags for neighbour updates and client sync.
     */
    public boolean setBlock(BlockPos p, BlockState s, int flags) {
        blocks.put(p, s);
        blockEntities.remove(p);
        BlockEntity be = s.getBlock().newBlockEntity(p, s);
        if (be != null) blockEntities.put(p, be);
        return true;
    }

    public boolean setBlockAndUpdate(BlockPos p, BlockState s) { return setBlock(p, s, 3); }

    /** Breaks a block (its contents are lost); false when it is air. */
    public boolean destroyBlock(BlockPos pos, boolean drop, Entity breaker, int recursionLeft) {
        if (getBlockState(pos).isAir()) return false;
        return setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
    }

    /** One above the highest non-air block of the column. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        // The heightmap type is ignored here, unlike the game.
        int top = GROUND;
        for (BlockPos p : blocks.keySet()) if (p.getX() == x && p.getZ() == z) top = Math.max(top, p.getY());
        for (int y = top; y >= -64; y--) if (!getBlockState(new BlockPos(x, y, z)).isAir()) return y + 1;
        return -64;
    }

    /** Every chunk is loaded already. */
    public void getChunk(int x, int z) {}
}

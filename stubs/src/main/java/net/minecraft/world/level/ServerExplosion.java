// Stand-in for Minecraft, written from Forever Bank's calls: not the game.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/** Breaks every non-air block within the radius. */
public class ServerExplosion {
    private final ServerLevel level;
    private final BlockPos center;
    private final int radius;

    public ServerExplosion(ServerLevel level, BlockPos center, int radius) { this.level = level; this.center = center; this.radius = radius; }
    public ServerLevel level() { return level; }

    private List<BlockPos> calculateExplodedPositions() {
        List<BlockPos> out = new ArrayList<>();
        for (int x = -radius; x <= radius; x++) for (int y = -radius; y <= radius; y++) for (int z = -radius; z <= radius; z++) {
            BlockPos p = new BlockPos(center.getX() + x, center.getY() + y, center.getZ() + z);
            if (x * x + y * y + z * z <= radius * radius && !level.getBlockState(p).isAir()) out.add(p);
        }
        return out;
    }

    /** Returns how many blocks broke. */
    public int explode() {
        List<BlockPos> list = calculateExplodedPositions();
        for (BlockPos p : list) level.destroyBlock(p, false, null, 512);
        return list.size();
    }
}

// Stand-in for Minecraft, written from Forever Bank's calls: not the game.
package net.minecraft.world.level.levelgen;

public final class Heightmap {
    public enum Types { WORLD_SURFACE, MOTION_BLOCKING }

    private Heightmap() {}
}

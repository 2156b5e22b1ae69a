// Stand-in for Minecraft, written from Forever Bank's calls: not the game.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;

public final class Blocks {
    public static final Block AIR = reg("air", new Block(0));
    public static final Block STONE = reg("stone", new Block(0));
    public static final Block BARREL = reg("barrel", new Block(27));
    public static final Block CHEST = reg("chest", new Block(27));
    public static final Block HOPPER = reg("hopper", new Block(5));
    public static final Block DROPPER = reg("dropper", new Block(9));
    public static final Block DISPENSER = reg("dispenser", new Block(9));

    private static Block reg(String id, Block b) { return BuiltInRegistries.BLOCK.register(id, b); }

    private Blocks() {}
}

// Stand-in for Minecraft, written from Forever Bank's calls: not the game.
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;

/** An item that places its block when used on a block face. */
public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block) { super(64); this.block = block; }
    public Block getBlock() { return block; }
}

// Stand-in for Minecraft, written from Forever Bank's calls: not the game.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class Block {
    private final int containerSize;
    private final BlockState state = new BlockState(this);

    /** containerSize 0: a block without a container. */
    public Block(int containerSize) { this.containerSize = containerSize; }
    public BlockState defaultBlockState() { return state; }

    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return containerSize > 0 ? new BaseContainerBlockEntity(pos, state, containerSize) : null;
    }
}

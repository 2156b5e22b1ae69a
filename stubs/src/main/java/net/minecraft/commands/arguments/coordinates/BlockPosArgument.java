// Stand-in for Minecraft, written from Forever Bank's calls: not the game.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;

/** Three whole block coordinates. */
public class BlockPosArgument implements ArgumentType<BlockPos> {
    public static BlockPosArgument blockPos() { return new BlockPosArgument(); }

    @Override
    public BlockPos parse(StringReader r) throws CommandSyntaxException {
        // Whole numbers only, unlike Minecraft, which also takes ~ and ^ relative coordinates.
        int x = r.readInt();
        expectSpace(r);
        int y = r.readInt();
        expectSpace(r);
        return new BlockPos(x, y, r.readInt());
    }

    private static void expectSpace(StringReader r) throws CommandSyntaxException {
        if (!r.canRead() || r.read() != ' ') throw new CommandSyntaxException("Incomplete (expected 3 coordinates)");
    }

    /** Every chunk is loaded; only the build height limits a position. */
    public static BlockPos getLoadedBlockPos(CommandContext<CommandSourceStack> c, String name) throws CommandSyntaxException {
        BlockPos p = c.getArgument(name, BlockPos.class);
        // These limits are fixed here, where Minecraft takes them from the level.
        if (p.getY() < -64 || p.getY() > 319) throw new CommandSyntaxException("That position is out of this world!");
        return p;
    }
}

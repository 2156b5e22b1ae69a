// Stand-in for Minecraft, written from Forever Bank's calls: not the game.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

/** A player by name, or @s; resolved when the command runs. */
public class EntityArgument implements ArgumentType<String> {
    public static EntityArgument player() { return new EntityArgument(); }

    @Override
    public String parse(StringReader r) {
        if (r.canRead() && r.peek() == '@') { r.skip(); return "@" + r.readUnquotedString(); }
        return r.readUnquotedString();
    }

    public static ServerPlayer getPlayer(CommandContext<CommandSourceStack> c, String name) throws CommandSyntaxException {
        String s = c.getArgument(name, String.class);
        // Only @s is resolved; any other selector, such as @p, is looked up as a player name and
        // fails, whereas the game resolves @p, @r and UUIDs too.
        if (s.equals("@s")) return c.getSource().getPlayerOrException();
        ServerPlayer p = c.getSource().getServer().getPlayerList().getPlayerByName(s);
        if (p == null) throw new CommandSyntaxException("No player was found");
        return p;
    }
}

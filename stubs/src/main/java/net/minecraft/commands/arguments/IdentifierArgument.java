// Stand-in for Minecraft, written from Forever Bank's calls: not the game.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.resources.Identifier;

public class IdentifierArgument implements ArgumentType<Identifier> {
    public static IdentifierArgument id() { return new IdentifierArgument(); }

    @Override
    public Identifier parse(StringReader r) throws CommandSyntaxException {
        int start = r.getCursor();
        while (r.canRead() && r.peek() != ' ') r.skip();
        Identifier id = Identifier.tryParse(r.getString().substring(start, r.getCursor()));
        if (id == null) { r.setCursor(start); throw new CommandSyntaxException("Invalid ID"); }
        return id;
    }

    public static Identifier getId(CommandContext<?> c, String name) { return c.getArgument(name, Identifier.class); }
}

// Stand-in for Mojang's Brigadier, written from the mod's calls.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContextBuilder;
import java.util.function.Predicate;

public class LiteralCommandNode<S> extends CommandNode<S> {
    private final String literal;

    public LiteralCommandNode(String literal, Command<S> command, Predicate<S> requirement) {
        super(command, requirement);
        this.literal = literal;
    }

    public String getLiteral() { return literal; }
    @Override public String getName() { return literal; }

    /** Matches the literal when a space or the end of the input follows it. */
    @Override
    public boolean parse(StringReader reader, CommandContextBuilder<S> context) {
        String s = reader.getString();
        int end = reader.getCursor() + literal.length();
        // Brigadier's literal node throws an incorrect-literal syntax error on a mismatch instead
        // of returning false.
        if (!s.startsWith(literal, reader.getCursor()) || end < s.length() && s.charAt(end) != ' ') return false;
        reader.setCursor(end);
        return true;
    }
}

// Stand-in for Mojang's Brigadier, written from the mod's calls.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class CommandDispatcher<S> {
    private static final String UNKNOWN = "Unknown or incomplete command";
    private static final String INCORRECT = "Incorrect argument for command";

    private final RootCommandNode<S> root = new RootCommandNode<>();

    public RootCommandNode<S> getRoot() { return root; }

    /** Adds the literal to the root, merging it into an existing node of the same name. */
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        // Brigadier returns the node just built; this stub returns the node held in the tree,
        // which after a merge is the existing one.
        return root.getChild(node.getName()) instanceof LiteralCommandNode<S> merged ? merged : node;
    }

    public int execute(String command, S source) throws CommandSyntaxException {
        return execute(parse(command, source));
    }

    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        if (parse.getError() != null) throw new CommandSyntaxException(parse.getError());
        CommandContextBuilder<S> c = parse.getContext();
        return c.getCommand().run(c.build(parse.getReader().getString()));
    }

    /** Never throws: a failed parse carries the error of the branch that got furthest. */
    public ParseResults<S> parse(String command, S source) {
        return parseNodes(root, new StringReader(command), new CommandContextBuilder<>(source));
    }

    private ParseResults<S> parseNodes(CommandNode<S> node, StringReader in, CommandContextBuilder<S> ctx) {
        int start = in.getCursor();
        List<CommandNode<S>> children = new ArrayList<>(node.getChildren());
        // Brigadier tries only the literal that names the next word and then skips the arguments;
        // here every usable child is tried, literals first.
        children.sort(Comparator.comparing(n -> !(n instanceof LiteralCommandNode))); // stable: literals first
        ParseResults<S> best = null;
        for (CommandNode<S> child : children) {
            if (!child.canUse(ctx.getSource())) continue;
            StringReader r = new StringReader(in);
            CommandContextBuilder<S> c = ctx.copy();
            ParseResults<S> result;
            try {
                if (!child.parse(r, c)) continue;
                if (r.canRead() && r.peek() != ' ') result = fail(c, r, start, INCORRECT);
                else if (r.canRead()) {
                    r.skip();
                    result = parseNodes(child, r, c);
                } else if (child.getCommand() == null) result = fail(c, r, r.getCursor(), UNKNOWN);
                else return new ParseResults<>(c.withCommand(child.getCommand()), r, null);
            } catch (CommandSyntaxException e) {
                result = fail(c, r, start, e.getMessage());
            }
            if (result.getError() == null) return result;
            if (best == null || result.getReader().getCursor() > best.getReader().getCursor()) best = result;
        }
        return best != null ? best : fail(ctx, new StringReader(in), start, node == root ? UNKNOWN : INCORRECT);
    }

    private ParseResults<S> fail(CommandContextBuilder<S> c, StringReader r, int cursor, String error) {
        r.setCursor(cursor);
        return new ParseResults<>(c, r, error);
    }
}

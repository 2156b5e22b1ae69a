// Stand-in for Mojang's Brigadier, written from the mod's calls.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContextBuilder;

/**
 * The outcome of CommandDispatcher.parse. On success the context holds the command and the argument
 * values and the reader is at the end; on failure getError() is the message execute throws and the
 * reader's cursor is where that error arose.
 */
public class ParseResults<S> {
    private final CommandContextBuilder<S> context;
    private final StringReader reader;
    /**
     * Brigadier keeps a map of exceptions per node here, not one string.
     */
    private final String error;

    public ParseResults(CommandContextBuilder<S> context, StringReader reader, String error) {
        this.context = context; this.reader = reader; this.error = error;
    }

    public CommandContextBuilder<S> getContext() { return context; }
    public StringReader getReader() { return reader; }
    public String getError() { return error; }
}

// Stand-in for Mojang's Brigadier, written from the mod's calls.
package com.mojang.brigadier.context;

import com.mojang.brigadier.Command;
import java.lang.invoke.MethodType;
import java.util.Map;

public class CommandContext<S> {
    private final S source;
    private final String input;
    /**
     * Holds bare argument values, where Brigadier's CommandContext keeps each as a ParsedArgument
     * with its text range.
     */
    private final Map<String, Object> arguments;
    private final Command<S> command;

    public CommandContext(S source, String input, Map<String, Object> arguments, Command<S> command) {
        this.source = source; this.input = input; this.arguments = arguments; this.command = command;
    }

    public S getSource() { return source; }
    public String getInput() { return input; }
    public Command<S> getCommand() { return command; }

    public <V> V getArgument(String name, Class<V> clazz) {
        if (!arguments.containsKey(name))
            throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
        Object value = arguments.get(name);
        @SuppressWarnings("unchecked") // int.class -> Integer.class and so on
        Class<V> boxed = (Class<V>) MethodType.methodType(clazz).wrap().returnType();
        if (!boxed.isInstance(value))
            throw new IllegalArgumentException("Argument '" + name + "' is defined as "
                + value.getClass().getSimpleName() + ", not " + clazz.getSimpleName());
        return boxed.cast(value);
    }
}

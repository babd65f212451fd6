// Stand-in for com.mojang.brigadier.context.CommandContext (Mojang's command library): only what the mod
// uses.
package com.mojang.brigadier.context;

import com.mojang.brigadier.Command;

import java.util.Map;

/** A parsed command: who runs it, the text, the parsed arguments by name, and the command to run. */
public class CommandContext<S> {
    private final S source;
    private final String input;
    private final Map<String, Object> arguments;
    private final Command<S> command;

    /** The context of a parsed command. */
    public CommandContext(S source, String input, Map<String, Object> arguments, Command<S> command) {
        this.source = source;
        this.input = input;
        this.arguments = arguments;
        this.command = command;
    }

    /** Who runs the command. */
    public S getSource() {
        return source;
    }

    /** The command text. */
    public String getInput() {
        return input;
    }

    /** The command to run. */
    public Command<S> getCommand() {
        return command;
    }

    /** The argument {@code name}; throws IllegalArgumentException if there is none of that type. */
    public <V> V getArgument(String name, Class<V> clazz) {
        Object value = arguments.get(name);
        if (value == null) throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
        if (!clazz.isInstance(value)) {
            throw new IllegalArgumentException("Argument '" + name + "' is defined as "
                    + value.getClass().getSimpleName() + ", not " + clazz.getSimpleName());
        }
        return clazz.cast(value);
    }
}

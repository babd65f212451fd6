// Stand-in for com.mojang.brigadier.Command (Mojang's command library): only what the mod uses.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** What a command does; returns its result count. */
@FunctionalInterface
public interface Command<S> {
    /** The usual result of a command that did its work. */
    int SINGLE_SUCCESS = 1;

    /** Runs the command. */
    int run(CommandContext<S> context) throws CommandSyntaxException;
}

// Stand-in for com.mojang.brigadier.arguments.StringArgumentType (Mojang's command library): only what
// the mod uses.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** A string argument; the stand-in has the single-word kind only. */
public final class StringArgumentType implements ArgumentType<String> {
    private static final StringArgumentType WORD = new StringArgumentType();

    private StringArgumentType() {
    }

    /** A single bare word: letters, digits, {@code _ - . +}. */
    public static StringArgumentType word() {
        return WORD;
    }

    /** The string argument {@code name} of the context. */
    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        String word = reader.readUnquotedString();
        if (word.isEmpty()) throw new CommandSyntaxException("Expected a word", reader.getString(), start);
        return word;
    }
}

// Stand-in for com.mojang.brigadier.exceptions.CommandSyntaxException (Mojang's command library): only
// what the mod uses. The constructors are stand-in forms: the host's take exception types and messages.
package com.mojang.brigadier.exceptions;

/** Command text that cannot be parsed or run; the message points at the place in the input. */
public class CommandSyntaxException extends Exception {
    private static final int CONTEXT_AMOUNT = 10;

    private final String rawMessage;
    private final String input;
    private final int cursor;

    /** A failure with no place in the input. */
    public CommandSyntaxException(String message) {
        this(message, null, -1);
    }

    /** A failure at {@code cursor} of {@code input}. */
    public CommandSyntaxException(String message, String input, int cursor) {
        super(message, null, false, false);
        this.rawMessage = message;
        this.input = input;
        this.cursor = cursor;
    }

    /** The message without the place. */
    public String getRawMessage() {
        return rawMessage;
    }

    /** Where in the input the failure is, or -1. */
    public int getCursor() {
        return cursor;
    }

    /** The message, then up to ten characters of input before the failure, e.g. {@code ...own info<--[HERE]}. */
    @Override
    public String getMessage() {
        if (input == null || cursor < 0) return rawMessage;
        int end = Math.min(input.length(), cursor);
        String context = (end > CONTEXT_AMOUNT ? "..." : "") + input.substring(Math.max(0, end - CONTEXT_AMOUNT), end);
        return rawMessage + " at position " + cursor + ": " + context + "<--[HERE]";
    }
}

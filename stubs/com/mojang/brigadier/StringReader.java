// Stand-in for com.mojang.brigadier.StringReader (Mojang's command library): only what the mod uses.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** A cursor over command text. */
public class StringReader {
    private final String string;
    private int cursor;

    /** A reader at the start of {@code string}. */
    public StringReader(String string) {
        this.string = string;
    }

    /** The whole text. */
    public String getString() {
        return string;
    }

    /** The position of the next character. */
    public int getCursor() {
        return cursor;
    }

    /** Moves to {@code cursor}. */
    public void setCursor(int cursor) {
        this.cursor = cursor;
    }

    /** True if characters are left. */
    public boolean canRead() {
        return cursor < string.length();
    }

    /** The next character. */
    public char peek() {
        return string.charAt(cursor);
    }

    /** Moves past the next character. */
    public void skip() {
        cursor++;
    }

    /** True for the characters a bare word may hold: letters, digits, {@code _ - . +}. */
    public static boolean isAllowedInUnquotedString(char c) {
        return c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z'
                || c == '_' || c == '-' || c == '.' || c == '+';
    }

    /** Reads a bare word; empty if the next character cannot start one. */
    public String readUnquotedString() {
        int start = cursor;
        while (canRead() && isAllowedInUnquotedString(peek())) skip();
        return string.substring(start, cursor);
    }

    /** Reads an int. */
    public int readInt() throws CommandSyntaxException {
        int start = cursor;
        while (canRead() && (Character.isDigit(peek()) || peek() == '-')) skip();
        String number = string.substring(start, cursor);
        if (number.isEmpty()) throw new CommandSyntaxException("Expected integer", string, start);
        try {
            return Integer.parseInt(number);
        } catch (NumberFormatException e) {
            cursor = start;
            throw new CommandSyntaxException("Invalid integer '" + number + "'", string, start);
        }
    }
}

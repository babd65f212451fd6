// Stand-in for com.mojang.brigadier.tree.LiteralCommandNode (Mojang's command library): only what the mod
// uses.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Map;
import java.util.function.Predicate;

/** A node matching one fixed word. */
public class LiteralCommandNode<S> extends CommandNode<S> {
    private final String literal;

    /** A node for {@code literal}. */
    public LiteralCommandNode(String literal, Command<S> command, Predicate<S> requirement) {
        super(command, requirement);
        this.literal = literal;
    }

    /** The word. */
    public String getLiteral() {
        return literal;
    }

    @Override
    public String getName() {
        return literal;
    }

    /**
     * Only moves the cursor past the word; Brigadier's literal parse also records this node and
     * its range in the context.
     */
    @Override
    public void parse(StringReader reader, Map<String, Object> arguments) throws CommandSyntaxException {
        String text = reader.getString();
        int start = reader.getCursor();
        int end = start + literal.length();
        if (!text.startsWith(literal, start) || end < text.length() && text.charAt(end) != ' ') {
            throw new CommandSyntaxException("Expected literal " + literal, text, start);
        }
        reader.setCursor(end);
    }
}

// Stand-in for com.mojang.brigadier.CommandDispatcher (Mojang's command library): only what the mod uses.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.LinkedHashMap;
import java.util.Map;

/** Holds the command tree and runs command text (without the leading slash) against it. */
public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    /** Adds a command; one of the same name is merged with it. */
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /** The root of the tree. */
    public RootCommandNode<S> getRoot() {
        return root;
    }

    /**
     * Parses {@code input} as {@code source} and runs the command it names, returning the command's
     * result. Nodes whose requirement the source fails are not seen at all. Unknown, incomplete or
     * malformed input throws, pointing at the furthest place any reading reached.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        CommandContext<S> context = parse(root, new StringReader(input), source, new LinkedHashMap<>());
        return context.getCommand().run(context);
    }

    private CommandContext<S> parse(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments)
            throws CommandSyntaxException {
        if (!reader.canRead()) {
            if (node == root || node.getCommand() == null) {
                throw new CommandSyntaxException("Unknown or incomplete command",
                        reader.getString(), reader.getCursor());
            }
            return new CommandContext<>(source, reader.getString(), arguments, node.getCommand());
        }
        int start = reader.getCursor();
        CommandSyntaxException furthest = null;
        for (CommandNode<S> child : node.getRelevantNodes(reader)) {
            if (!child.canUse(source)) continue;
            reader.setCursor(start);
            Map<String, Object> childArguments = new LinkedHashMap<>(arguments);
            try {
                child.parse(reader, childArguments);
                if (reader.canRead()) {
                    if (reader.peek() != ' ') {
                        throw new CommandSyntaxException("Expected whitespace to end one argument, "
                                + "but found trailing data", reader.getString(), reader.getCursor());
                    }
                    reader.skip();
                }
                return parse(child, reader, source, childArguments);
            } catch (CommandSyntaxException e) {
                if (furthest == null || e.getCursor() > furthest.getCursor()) furthest = e;
            }
        }
        if (furthest != null) throw furthest;
        throw new CommandSyntaxException(node == root ? "Unknown command" : "Incorrect argument for command",
                reader.getString(), start);
    }
}

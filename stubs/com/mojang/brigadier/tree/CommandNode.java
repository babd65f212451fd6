// Stand-in for com.mojang.brigadier.tree.CommandNode (Mojang's command library): only what the mod uses.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * A node of the command tree: a literal word or an argument, with the command that runs when the
 * input ends here, the requirement a source must meet to see it, and the nodes that may follow.
 */
public abstract class CommandNode<S> {
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();
    private final Predicate<S> requirement;
    private Command<S> command;

    protected CommandNode(Command<S> command, Predicate<S> requirement) {
        this.command = command;
        this.requirement = requirement;
    }

    /** The command run when the input ends at this node, or null. */
    public Command<S> getCommand() {
        return command;
    }

    /** What a source must meet to see this node. */
    public Predicate<S> getRequirement() {
        return requirement;
    }

    /** True if {@code source} may see and use this node. */
    public boolean canUse(S source) {
        return requirement.test(source);
    }

    /** The nodes that may follow this one, in the order added. */
    public Collection<CommandNode<S>> getChildren() {
        return children.values();
    }

    /** The child named {@code name}, or null. */
    public CommandNode<S> getChild(String name) {
        return children.get(name);
    }

    /**
     * Adds {@code node} as a child. A child of the same name is merged instead: it takes the new
     * node's command, if any, and the new node's children.
     */
    public void addChild(CommandNode<S> node) {
        CommandNode<S> child = children.get(node.getName());
        if (child == null) {
            children.put(node.getName(), node);
            return;
        }
        if (node.getCommand() != null) child.command = node.getCommand();
        for (CommandNode<S> grandchild : node.getChildren()) child.addChild(grandchild);
    }

    /**
     * The children that may match the input at the reader's cursor: the literal named by the next
     * word if there is one, otherwise the argument children.
     */
    public Collection<CommandNode<S>> getRelevantNodes(StringReader input) {
        String text = input.getString();
        int end = text.indexOf(' ', input.getCursor());
        CommandNode<S> literal = children.get(text.substring(input.getCursor(), end < 0 ? text.length() : end));
        if (literal instanceof LiteralCommandNode) return List.of(literal);
        return children.values().stream().filter(c -> c instanceof ArgumentCommandNode).toList();
    }

    /** The node's name: its literal word, or its argument name. */
    public abstract String getName();

    /** Reads this node's part of the input at the reader's cursor, putting an argument's value in {@code arguments}. */
    public abstract void parse(StringReader reader, Map<String, Object> arguments) throws CommandSyntaxException;
}

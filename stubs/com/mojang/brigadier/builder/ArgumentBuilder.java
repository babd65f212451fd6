// Stand-in for com.mojang.brigadier.builder.ArgumentBuilder (Mojang's command library): only what the
// mod uses.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.Collection;
import java.util.function.Predicate;

/** Builds a command node: its children, requirement and command. */
public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
    // Collects the built children; children of the same name merge.
    private final RootCommandNode<S> arguments = new RootCommandNode<>();
    private Command<S> command;
    private Predicate<S> requirement = source -> true;

    protected abstract T getThis();

    /** Adds the node that {@code argument} builds as a child. */
    public T then(ArgumentBuilder<S, ?> argument) {
        arguments.addChild(argument.build());
        return getThis();
    }

    /** Sets the command run when the input ends at this node. */
    public T executes(Command<S> command) {
        this.command = command;
        return getThis();
    }

    /** Hides the node (and all below it) from sources that fail {@code requirement}. */
    public T requires(Predicate<S> requirement) {
        this.requirement = requirement;
        return getThis();
    }

    /** The children built so far. */
    public Collection<CommandNode<S>> getArguments() {
        return arguments.getChildren();
    }

    /** The command, or null. */
    public Command<S> getCommand() {
        return command;
    }

    /** The requirement. */
    public Predicate<S> getRequirement() {
        return requirement;
    }

    /** Builds the node with its children. */
    public abstract CommandNode<S> build();
}

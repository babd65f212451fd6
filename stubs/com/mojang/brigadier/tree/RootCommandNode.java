// Stand-in for com.mojang.brigadier.tree.RootCommandNode (Mojang's command library): only what the mod
// uses.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.StringReader;

import java.util.Map;

/** The root of a command tree: it matches no input, and its children are the commands. */
public class RootCommandNode<S> extends CommandNode<S> {

    /** An empty root. */
    public RootCommandNode() {
        super(null, source -> true);
    }

    @Override
    public String getName() {
        return "";
    }

    @Override
    public void parse(StringReader reader, Map<String, Object> arguments) {
        throw new UnsupportedOperationException("The root matches no input");
    }
}

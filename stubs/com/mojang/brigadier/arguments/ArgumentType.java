// Stand-in for com.mojang.brigadier.arguments.ArgumentType (Mojang's command library): only what the mod
// uses.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** The type of a command argument: reads its value at the reader's cursor. */
public interface ArgumentType<T> {
    /** Reads the value, leaving the cursor after it. */
    T parse(StringReader reader) throws CommandSyntaxException;
}

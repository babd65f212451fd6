// Stand-in for com.mojang.datafixers.DSL (Mojang's data fixer library): only what the mod uses.
package com.mojang.datafixers;

/** The data fixer's vocabulary of data types. */
public interface DSL {
    /** Names a kind of data that the fixer can update, such as an item stack. */
    @FunctionalInterface
    interface TypeReference {
        /** The type's name. */
        String typeName();
    }
}

// Stand-in for Minecraft's net.minecraft.util.datafix.fixes.References: only what the mod uses.
package net.minecraft.util.datafix.fixes;

import com.mojang.datafixers.DSL;

/** The kinds of data the game's data fixer updates. */
public final class References {
    /** One item stack. */
    public static final DSL.TypeReference ITEM_STACK = () -> "item_stack";
    /** The entities of one chunk. */
    public static final DSL.TypeReference ENTITY_CHUNK = () -> "entity_chunk";
    /** A saved-data file (the kind mods use for their own). */
    public static final DSL.TypeReference SAVED_DATA_COMMAND_STORAGE = () -> "saved_data/command_storage";

    private References() {
    }
}

// Stand-in for Minecraft's net.minecraft.util.datafix.DataFixTypes: only what the mod uses.
// It carries the effect of the mod's DataFixTypesMixin (mixins don't run here): the tag update of
// an entity chunk first calls the mod's EntityChunkFix hook, as the mixin's HEAD inject does.
package net.minecraft.util.datafix;

import com.mojang.datafixers.DSL;
import com.mojang.datafixers.DataFixer;
import com.mojang.serialization.Dynamic;

import com.soldelio.elves.town.EntityChunkFix;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.util.datafix.fixes.References;

/** The kinds of whole saved files the data fixer updates. */
public enum DataFixTypes {
    /** The entities of one chunk. */
    ENTITY_CHUNK(References.ENTITY_CHUNK),
    /** A saved-data file (the kind mods use for their own). */
    SAVED_DATA_COMMAND_STORAGE(References.SAVED_DATA_COMMAND_STORAGE);

    private final DSL.TypeReference type;

    DataFixTypes(DSL.TypeReference type) {
        this.type = type;
    }

    /** {@code input} updated from {@code version} to {@code newVersion} by {@code fixer}. */
    public <T> Dynamic<T> update(DataFixer fixer, Dynamic<T> input, int version, int newVersion) {
        return fixer.update(type, input, version, newVersion);
    }

    /** {@code tag} updated from {@code version} to {@code newVersion} by {@code fixer}. */
    public CompoundTag update(DataFixer fixer, CompoundTag tag, int version, int newVersion) {
        // The mixin's hook: a non-null answer replaces the whole update.
        CompoundTag fixed = this == ENTITY_CHUNK ? EntityChunkFix.update(this, fixer, tag, version, newVersion) : null;
        if (fixed != null) return fixed;
        return (CompoundTag) update(fixer, new Dynamic<>(NbtOps.INSTANCE, tag), version, newVersion).getValue();
    }
}

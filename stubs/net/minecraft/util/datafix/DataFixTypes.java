// Stand-in for Minecraft's net.minecraft.util.datafix.DataFixTypes: only what the mod uses.
package net.minecraft.util.datafix;

import com.mojang.datafixers.DSL;
import com.mojang.datafixers.DataFixer;
import com.mojang.serialization.Dynamic;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.util.datafix.fixes.References;

/** The kinds of whole saved files the data fixer updates. */
public enum DataFixTypes {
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
        return (CompoundTag) update(fixer, new Dynamic<>(NbtOps.INSTANCE, tag), version, newVersion).getValue();
    }
}

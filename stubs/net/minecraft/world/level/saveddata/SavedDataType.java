// Stand-in for Minecraft's net.minecraft.world.level.saveddata.SavedDataType: only what the mod uses.
package net.minecraft.world.level.saveddata;

import com.mojang.serialization.Codec;

import java.util.function.Supplier;

import net.minecraft.resources.Identifier;
import net.minecraft.util.datafix.DataFixTypes;

/**
 * A kind of saved data: its id (which names its file), how to make a fresh one, its codec, and the
 * data fixer type of its file (null for none).
 */
public record SavedDataType<T extends SavedData>(Identifier id, Supplier<T> constructor, Codec<T> codec,
                                                 DataFixTypes dataFixType) {
}

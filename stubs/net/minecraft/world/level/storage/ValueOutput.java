// Stand-in for Minecraft's net.minecraft.world.level.storage.ValueOutput: only what the mod uses.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;

/** Write access to an entity's or block entity's saved data. */
public interface ValueOutput {
    /** Stores {@code value} under {@code key}, encoded by {@code codec}. */
    <T> void store(String key, Codec<T> codec, T value);

    /** Stores {@code value} under {@code key} unless it is null. */
    default <T> void storeNullable(String key, Codec<T> codec, T value) {
        if (value != null) store(key, codec, value);
    }

    /** Stores a boolean under {@code key}. */
    void putBoolean(String key, boolean value);

    /** Stores an int under {@code key}. */
    void putInt(String key, int value);

    /** Stores a long under {@code key}. */
    void putLong(String key, long value);

    /** Stores a float under {@code key}. */
    void putFloat(String key, float value);

    /** Stores a double under {@code key}. */
    void putDouble(String key, double value);

    /** Stores a string under {@code key}. */
    void putString(String key, String value);

    /** New nested data under {@code key}. */
    ValueOutput child(String key);

    /** A new list under {@code key} whose elements {@code codec} encodes. */
    <T> TypedOutputList<T> list(String key, Codec<T> codec);

    /** A saved list being written. */
    interface TypedOutputList<T> {
        /** Appends {@code value}. */
        void add(T value);

        /** True if nothing was added. */
        boolean isEmpty();
    }
}

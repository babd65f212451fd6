// Stand-in for Minecraft's net.minecraft.world.level.storage.ValueInput: only what the mod uses.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;

import java.util.Optional;
import java.util.stream.Stream;

/**
 * Read access to an entity's or block entity's saved data. A missing key, or a value of another
 * type, reads as empty or as the given default.
 */
public interface ValueInput {
    /** The value under {@code key} decoded by {@code codec}; empty if absent or unreadable. */
    <T> Optional<T> read(String key, Codec<T> codec);

    /** The nested data under {@code key}. */
    Optional<ValueInput> child(String key);

    /** The nested data under {@code key}, or empty data. */
    ValueInput childOrEmpty(String key);

    /** The list under {@code key}, each element decoded by {@code codec}; unreadable elements are skipped. */
    <T> TypedInputList<T> listOrEmpty(String key, Codec<T> codec);

    /** The boolean under {@code key}, or {@code defaultValue}. */
    boolean getBooleanOr(String key, boolean defaultValue);

    /** The int under {@code key}. */
    Optional<Integer> getInt(String key);

    /** The int under {@code key}, or {@code defaultValue}. */
    int getIntOr(String key, int defaultValue);

    /** The long under {@code key}. */
    Optional<Long> getLong(String key);

    /** The long under {@code key}, or {@code defaultValue}. */
    long getLongOr(String key, long defaultValue);

    /** The float under {@code key}, or {@code defaultValue}. */
    float getFloatOr(String key, float defaultValue);

    /** The double under {@code key}, or {@code defaultValue}. */
    double getDoubleOr(String key, double defaultValue);

    /** The string under {@code key}. */
    Optional<String> getString(String key);

    /** The string under {@code key}, or {@code defaultValue}. */
    String getStringOr(String key, String defaultValue);

    /** The decoded elements of a saved list. */
    interface TypedInputList<T> extends Iterable<T> {
        /** True if there are no elements. */
        boolean isEmpty();

        /** The elements in order. */
        Stream<T> stream();
    }
}

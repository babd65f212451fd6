// Stand-in for com.mojang.serialization.DynamicOps (Mojang's data fixer library): only what the mod uses.
package com.mojang.serialization;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.IntStream;
import java.util.stream.Stream;

/**
 * Builds and reads values of one data format {@code T}, such as NBT tags. Map keys are strings, as
 * in NBT.
 */
public interface DynamicOps<T> {
    /** The empty value. */
    T empty();

    /** A string value. */
    T createString(String value);

    /** A byte value. */
    T createByte(byte value);

    /** An int value. */
    T createInt(int value);

    /** A long value. */
    T createLong(long value);

    /** A float value. */
    T createFloat(float value);

    /** A double value. */
    T createDouble(double value);

    /** A boolean value. */
    T createBoolean(boolean value);

    /** A packed list of ints. */
    T createIntList(IntStream values);

    /** A list of the values. */
    T createList(Stream<T> values);

    /** A map of the entries, in the map's order. */
    T createMap(Map<String, T> values);

    /** The string held by {@code input}. */
    DataResult<String> getStringValue(T input);

    /** The number held by {@code input}. */
    DataResult<Number> getNumberValue(T input);

    /** The boolean held by {@code input}: a number other than zero is true. */
    default DataResult<Boolean> getBooleanValue(T input) {
        return getNumberValue(input).map(n -> n.byteValue() != 0);
    }

    /** The elements of the list {@code input}. */
    DataResult<Stream<T>> getStream(T input);

    /** The ints of the packed list {@code input}. */
    DataResult<IntStream> getIntStream(T input);

    /** The entries of the map {@code input}, in order. */
    DataResult<Map<String, T>> getMap(T input);

    /** The value under {@code key} in the map {@code input}. */
    default DataResult<T> get(T input, String key) {
        return getMap(input).flatMap(map -> map.containsKey(key)
                ? DataResult.success(map.get(key))
                : DataResult.error(() -> "No key " + key + " in " + input));
    }

    /** A copy of the map {@code input} with {@code key} set; a value that is no map is returned as it is. */
    default T set(T input, String key, T value) {
        return getMap(input).result().map(map -> {
            Map<String, T> copy = new LinkedHashMap<>(map);
            copy.put(key, value);
            return createMap(copy);
        }).orElse(input);
    }
}

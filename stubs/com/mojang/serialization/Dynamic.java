// Stand-in for com.mojang.serialization.Dynamic (Mojang's data fixer library): only what the mod uses.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Stream;

/** A value of some data format together with the ops that read and build it. */
public class Dynamic<T> {
    private final DynamicOps<T> ops;
    private final T value;

    /** Wraps {@code value}, a value of the format of {@code ops}. */
    public Dynamic(DynamicOps<T> ops, T value) {
        this.ops = ops;
        this.value = value;
    }

    /** The ops of this value's format. */
    public DynamicOps<T> getOps() {
        return ops;
    }

    /** The wrapped value. */
    public T getValue() {
        return value;
    }

    /** The map entry {@code key}, if this is a map holding it. */
    public OptionalDynamic<T> get(String key) {
        return new OptionalDynamic<>(ops.get(value, key).map(v -> new Dynamic<>(ops, v)));
    }

    /** A copy of this map with {@code key} set to {@code value}; a value that is no map stays as it is. */
    public Dynamic<T> set(String key, Dynamic<?> value) {
        return new Dynamic<>(ops, ops.set(this.value, key, value.convert(ops).getValue()));
    }

    /** A list of the given values, in this value's format. */
    public Dynamic<T> createList(Stream<? extends Dynamic<?>> input) {
        return new Dynamic<>(ops, ops.createList(input.map(d -> d.convert(ops).getValue())));
    }

    /** The elements, if this is a list; otherwise none. */
    public Stream<Dynamic<T>> asStream() {
        return ops.getStream(value).result().orElseGet(Stream::empty).map(v -> new Dynamic<>(ops, v));
    }

    /** This value as an int, or {@code defaultValue} if it is no number. */
    public int asInt(int defaultValue) {
        return ops.getNumberValue(value).result().map(Number::intValue).orElse(defaultValue);
    }

    /**
     * A copy of this map with each (key, value) entry replaced by what {@code updater} returns; a
     * value that is no map stays as it is.
     */
    public Dynamic<T> updateMapValues(Function<Pair<Dynamic<?>, Dynamic<?>>, Pair<Dynamic<?>, Dynamic<?>>> updater) {
        return ops.getMap(value).result().map(map -> {
            Map<String, T> out = new LinkedHashMap<>();
            map.forEach((key, v) -> {
                Pair<Dynamic<?>, Dynamic<?>> entry = updater.apply(
                        Pair.of(new Dynamic<>(ops, ops.createString(key)), new Dynamic<>(ops, v)));
                out.put(ops.getStringValue(entry.getFirst().convert(ops).getValue()).getOrThrow(),
                        entry.getSecond().convert(ops).getValue());
            });
            return new Dynamic<>(ops, ops.createMap(out));
        }).orElse(this);
    }

    /** This value in the format of {@code outOps}; the stand-in has one format, so the ops must match. */
    @SuppressWarnings("unchecked")
    public <R> Dynamic<R> convert(DynamicOps<R> outOps) {
        if (outOps != ops) throw new IllegalArgumentException("Cannot convert from " + ops + " to " + outOps);
        return (Dynamic<R>) this;
    }

    @Override
    public String toString() {
        return ops + "[" + value + "]";
    }
}

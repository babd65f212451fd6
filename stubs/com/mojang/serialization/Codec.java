// Stand-in for com.mojang.serialization.Codec (Mojang's data fixer library): only what the mod uses.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.IntStream;

/** Encodes values of type {@code A} into any {@link DynamicOps} format and decodes them back. */
public interface Codec<A> {
    /** Strings. */
    Codec<String> STRING = PrimitiveCodec.of(DynamicOps::getStringValue, DynamicOps::createString);
    /** Bytes. */
    Codec<Byte> BYTE = PrimitiveCodec.of((ops, in) -> ops.getNumberValue(in).map(Number::byteValue),
            DynamicOps::createByte);
    /** Ints. */
    Codec<Integer> INT = PrimitiveCodec.of((ops, in) -> ops.getNumberValue(in).map(Number::intValue),
            DynamicOps::createInt);
    /** Longs. */
    Codec<Long> LONG = PrimitiveCodec.of((ops, in) -> ops.getNumberValue(in).map(Number::longValue),
            DynamicOps::createLong);
    /** Floats. */
    Codec<Float> FLOAT = PrimitiveCodec.of((ops, in) -> ops.getNumberValue(in).map(Number::floatValue),
            DynamicOps::createFloat);
    /** Doubles. */
    Codec<Double> DOUBLE = PrimitiveCodec.of((ops, in) -> ops.getNumberValue(in).map(Number::doubleValue),
            DynamicOps::createDouble);
    /** Booleans. */
    Codec<Boolean> BOOL = PrimitiveCodec.of(DynamicOps::getBooleanValue, DynamicOps::createBoolean);
    /** Packed lists of ints. */
    Codec<IntStream> INT_STREAM = PrimitiveCodec.of(DynamicOps::getIntStream, DynamicOps::createIntList);
    /** Any value, kept undecoded as a {@link Dynamic}. */
    Codec<Dynamic<?>> PASSTHROUGH = PrimitiveCodec.of(
            (ops, in) -> DataResult.<Dynamic<?>>success(new Dynamic<>(ops, in)),
            (ops, value) -> value.convert(ops).getValue());

    /** Writes {@code input} in the format of {@code ops}. */
    <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix);

    /** Reads a value from {@code input}, with what is left of the input. */
    <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input);

    /** Writes {@code input} in the format of {@code ops}. */
    default <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) {
        return encode(input, ops, ops.empty());
    }

    /** Reads a value from {@code input}. */
    default <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
        return decode(ops, input).map(Pair::getFirst);
    }

    /** Reads a value from {@code input}. */
    default <T> DataResult<A> parse(Dynamic<T> input) {
        return parse(input.getOps(), input.getValue());
    }

    /** This codec as the required map field {@code name}. */
    default MapCodec<A> fieldOf(String name) {
        return MapCodec.field(name, this);
    }

    /** This codec as the optional map field {@code name}: absent reads as empty, empty is not written. */
    default MapCodec<Optional<A>> optionalFieldOf(String name) {
        return MapCodec.optionalField(name, this);
    }

    /**
     * This codec as the optional map field {@code name}: absent reads as {@code defaultValue}, and a
     * value equal to it is not written.
     */
    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        return optionalFieldOf(name).xmap(o -> o.orElse(defaultValue),
                a -> Objects.equals(a, defaultValue) ? Optional.empty() : Optional.of(a));
    }

    /** A codec for lists of this codec's values; any bad element fails the whole list. */
    default Codec<List<A>> listOf() {
        Codec<A> element = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encode(List<A> input, DynamicOps<T> ops, T prefix) {
                DataResult<List<T>> out = DataResult.success(new ArrayList<>());
                for (A a : input) {
                    out = out.flatMap(list -> element.encodeStart(ops, a).map(t -> add(list, t)));
                }
                return out.map(list -> ops.createList(list.stream()));
            }

            @Override
            public <T> DataResult<Pair<List<A>, T>> decode(DynamicOps<T> ops, T input) {
                return ops.getStream(input).flatMap(stream -> {
                    DataResult<List<A>> out = DataResult.success(new ArrayList<>());
                    for (T t : (Iterable<T>) stream::iterator) {
                        out = out.flatMap(list -> element.parse(ops, t).map(a -> add(list, a)));
                    }
                    return out.map(list -> Pair.of(List.copyOf(list), ops.empty()));
                });
            }
        };
    }

    /** A codec for the values {@code to} makes of this codec's values; {@code from} goes back. */
    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return comapFlatMap(a -> DataResult.success(to.apply(a)), from);
    }

    /** Like {@link #xmap}, but {@code to} may fail. */
    default <S> Codec<S> comapFlatMap(Function<? super A, ? extends DataResult<? extends S>> to,
                                      Function<? super S, ? extends A> from) {
        Codec<A> base = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encode(S input, DynamicOps<T> ops, T prefix) {
                return base.encode(from.apply(input), ops, prefix);
            }

            @Override
            public <T> DataResult<Pair<S, T>> decode(DynamicOps<T> ops, T input) {
                return base.decode(ops, input).flatMap(p -> to.apply(p.getFirst())
                        .map(s -> Pair.of(s, p.getSecond())));
            }
        };
    }

    /** A codec for maps whose keys {@code keyCodec} writes as strings; the order is kept. */
    static <K, V> Codec<Map<K, V>> unboundedMap(Codec<K> keyCodec, Codec<V> elementCodec) {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encode(Map<K, V> input, DynamicOps<T> ops, T prefix) {
                DataResult<Map<String, T>> out = DataResult.success(new LinkedHashMap<>());
                for (Map.Entry<K, V> e : input.entrySet()) {
                    out = out.flatMap(map -> keyCodec.encodeStart(ops, e.getKey()).flatMap(ops::getStringValue)
                            .flatMap(k -> elementCodec.encodeStart(ops, e.getValue()).map(v -> put(map, k, v))));
                }
                return out.map(ops::createMap);
            }

            @Override
            public <T> DataResult<Pair<Map<K, V>, T>> decode(DynamicOps<T> ops, T input) {
                return ops.getMap(input).flatMap(entries -> {
                    DataResult<Map<K, V>> out = DataResult.success(new LinkedHashMap<>());
                    for (Map.Entry<String, T> e : entries.entrySet()) {
                        out = out.flatMap(map -> keyCodec.parse(ops, ops.createString(e.getKey()))
                                .flatMap(k -> elementCodec.parse(ops, e.getValue()).map(v -> put(map, k, v))));
                    }
                    return out.map(map -> Pair.of(Collections.unmodifiableMap(map), ops.empty()));
                });
            }
        };
    }

    private static <E> List<E> add(List<E> list, E element) {
        list.add(element);
        return list;
    }

    private static <K, V> Map<K, V> put(Map<K, V> map, K key, V value) {
        map.put(key, value);
        return map;
    }
}

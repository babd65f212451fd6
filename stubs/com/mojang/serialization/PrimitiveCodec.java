// Part of the stand-in for com.mojang.serialization (Mojang's data fixer library): the codec behind
// Codec's primitive constants.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;

import java.util.function.BiFunction;

/** A codec for one plain value, read and written by a pair of {@link DynamicOps} calls. */
@SuppressWarnings("unchecked")
final class PrimitiveCodec<A> implements Codec<A> {
    // The ops' value type is erased at run time, so both functions see it as Object.
    private final BiFunction<DynamicOps<Object>, Object, DataResult<A>> reader;
    private final BiFunction<DynamicOps<Object>, A, Object> writer;

    private PrimitiveCodec(BiFunction<DynamicOps<Object>, Object, DataResult<A>> reader,
                           BiFunction<DynamicOps<Object>, A, Object> writer) {
        this.reader = reader;
        this.writer = writer;
    }

    /** The codec reading with {@code reader} and writing with {@code writer}. */
    static <A> Codec<A> of(BiFunction<DynamicOps<Object>, Object, DataResult<A>> reader,
                           BiFunction<DynamicOps<Object>, A, Object> writer) {
        return new PrimitiveCodec<>(reader, writer);
    }

    @Override
    public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) {
        return DataResult.success((T) writer.apply((DynamicOps<Object>) ops, input));
    }

    @Override
    public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
        return reader.apply((DynamicOps<Object>) ops, input).map(a -> Pair.of(a, ops.empty()));
    }
}

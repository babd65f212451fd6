// Stand-in for com.mojang.serialization.DataResult (Mojang's data fixer library): only what the mod uses.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/** The outcome of encoding or decoding: a value, or an error message. */
public final class DataResult<R> {
    private final R value;
    /** Null on success. */
    private final Supplier<String> message;

    private DataResult(R value, Supplier<String> message) {
        this.value = value;
        this.message = message;
    }

    /** A success holding {@code value}. */
    public static <R> DataResult<R> success(R value) {
        return new DataResult<>(value, null);
    }

    /** A failure with the given message. */
    public static <R> DataResult<R> error(Supplier<String> message) {
        return new DataResult<>(null, message);
    }

    /** True on success. */
    public boolean isSuccess() {
        return message == null;
    }

    /** True on failure. */
    public boolean isError() {
        return message != null;
    }

    /** The value, or empty on failure. */
    public Optional<R> result() {
        return isSuccess() ? Optional.ofNullable(value) : Optional.empty();
    }

    /** The error, or empty on success. */
    public Optional<Error<R>> error() {
        return isError() ? Optional.of(new Error<>(message)) : Optional.empty();
    }

    /** The value, or empty after passing the error message to {@code onError}. */
    public Optional<R> resultOrPartial(Consumer<String> onError) {
        if (isError()) onError.accept(message.get());
        return result();
    }

    /** The value, or empty on failure. */
    public Optional<R> resultOrPartial() {
        return result();
    }

    /** The value; a failure throws IllegalStateException with its message. */
    public R getOrThrow() {
        return getOrThrow(IllegalStateException::new);
    }

    /** The value; a failure throws the exception made from its message. */
    public <E extends Throwable> R getOrThrow(Function<String, E> exception) throws E {
        if (isError()) throw exception.apply(message.get());
        return value;
    }

    /** The value mapped on success; a failure stays a failure. */
    public <T> DataResult<T> map(Function<? super R, ? extends T> function) {
        return isSuccess() ? success(function.apply(value)) : error(message);
    }

    /** The result of {@code function} on success; a failure stays a failure. */
    public <T> DataResult<T> flatMap(Function<? super R, ? extends DataResult<T>> function) {
        return isSuccess() ? function.apply(value) : error(message);
    }

    @Override
    public String toString() {
        return isSuccess() ? "DataResult[" + value + "]" : "DataResult[error: " + message.get() + "]";
    }

    /** A failure's message. */
    public record Error<R>(Supplier<String> messageSupplier) {
        /** The message text. */
        public String message() {
            return messageSupplier.get();
        }
    }
}

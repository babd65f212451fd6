// Stand-in for com.mojang.serialization.OptionalDynamic (Mojang's data fixer library): only what the mod
// uses.
package com.mojang.serialization;

import java.util.Optional;

/** The result of looking up a map entry of a {@link Dynamic}: the entry, or why there is none. */
public final class OptionalDynamic<T> {
    private final DataResult<Dynamic<T>> delegate;

    /** Wraps the lookup's result. */
    public OptionalDynamic(DataResult<Dynamic<T>> delegate) {
        this.delegate = delegate;
    }

    /** The entry, or empty if there is none. */
    public Optional<Dynamic<T>> result() {
        return delegate.result();
    }

    /** The entry as an int, or {@code defaultValue} if there is none or it is no number. */
    public int asInt(int defaultValue) {
        return result().map(d -> d.asInt(defaultValue)).orElse(defaultValue);
    }
}

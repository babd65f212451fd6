// Stand-in for Minecraft's net.minecraft.core.Registry: only what the mod uses.
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** A writable id-to-value map; see {@link MappedRegistry}. */
public interface Registry<T> extends Iterable<T> {
    /** The key of this registry. */
    ResourceKey<? extends Registry<T>> key();

    /** The id of a value, or null when it is not registered. */
    Identifier getKey(T value);

    /** The value under {@code id}; the default value (or null) when absent. */
    T getValue(Identifier id);

    /** The value under {@code key}; the default value (or null) when absent. */
    default T getValue(ResourceKey<T> key) {
        return getValue(key.identifier());
    }

    /** The value under {@code id}, if registered. */
    Optional<T> getOptional(Identifier id);

    /** The value under {@code key}, if registered. */
    default Optional<T> getOptional(ResourceKey<T> key) {
        return getOptional(key.identifier());
    }

    /** The holder of a registered value. */
    Holder<T> wrapAsHolder(T value);

    /** Adds {@code value} under {@code key}. */
    Holder.Reference<T> register(ResourceKey<T> key, T value);

    /** Registers {@code value} under {@code id} and returns it. */
    static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) {
        return register(registry, ResourceKey.create(registry.key(), id), value);
    }

    /** Registers {@code value} under {@code key} and returns it. */
    static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
        registry.register(key, value);
        return value;
    }

    /** Registers {@code value} under {@code id} and returns its holder. */
    static <T> Holder.Reference<T> registerForHolder(Registry<T> registry, Identifier id, T value) {
        return registry.register(ResourceKey.create(registry.key(), id), value);
    }
}

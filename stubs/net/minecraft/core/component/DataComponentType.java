// Stand-in for Minecraft's net.minecraft.core.component.DataComponentType: only what the mod uses.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;

/** The type of one item data component; a persistent type carries the codec that saves its value. */
public final class DataComponentType<T> {
    private final Codec<T> codec;

    private DataComponentType(Codec<T> codec) {
        this.codec = codec;
    }

    /** A new builder. */
    public static <T> Builder<T> builder() {
        return new Builder<>();
    }

    /** The codec that saves the value, or null for a type that is not saved. */
    public Codec<T> codec() {
        return codec;
    }

    /** Whether values of this type are saved. */
    public boolean isTransient() {
        return codec == null;
    }

    /** Builds a component type. */
    public static final class Builder<T> {
        private Codec<T> codec;

        /** Values are saved with {@code codec}. */
        public Builder<T> persistent(Codec<T> codec) {
            this.codec = codec;
            return this;
        }

        /** The type. */
        public DataComponentType<T> build() {
            return new DataComponentType<>(codec);
        }
    }
}

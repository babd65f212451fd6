// Stand-in for Minecraft's net.minecraft.server.network.Filterable: only what the mod uses.
package net.minecraft.server.network;

import java.util.Optional;

/** A text with an optional filtered (chat-filter) version. */
public record Filterable<T>(T raw, Optional<T> filtered) {
    /** A value with no filtered version. */
    public static <T> Filterable<T> passThrough(T value) {
        return new Filterable<>(value, Optional.empty());
    }
}

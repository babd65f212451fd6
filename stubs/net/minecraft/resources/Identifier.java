// Stand-in for Minecraft's net.minecraft.resources.Identifier: only what the mod uses.
package net.minecraft.resources;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

/** A namespaced id such as {@code jrhelves:expeditions}; the namespace defaults to {@code minecraft}. */
public final class Identifier {
    /** The namespace of ids written without one. */
    public static final String DEFAULT_NAMESPACE = "minecraft";
    /** Writes ids as their {@code namespace:path} string. */
    public static final Codec<Identifier> CODEC = Codec.STRING.comapFlatMap(Identifier::read, Identifier::toString);

    private final String namespace;
    private final String path;

    private Identifier(String namespace, String path) {
        if (!isValid(namespace, false) || !isValid(path, true)) {
            throw new IllegalArgumentException("Invalid characters in id " + namespace + ":" + path
                    + " (allowed: a-z 0-9 _ . - and, in the path, /)");
        }
        this.namespace = namespace;
        this.path = path;
    }

    /** The id {@code namespace:path}; invalid characters throw IllegalArgumentException. */
    public static Identifier fromNamespaceAndPath(String namespace, String path) {
        return new Identifier(namespace, path);
    }

    /** The id {@code minecraft:path}. */
    public static Identifier withDefaultNamespace(String path) {
        return new Identifier(DEFAULT_NAMESPACE, path);
    }

    /** Parses {@code namespace:path}, or {@code path} in the default namespace; invalid text throws. */
    public static Identifier parse(String location) {
        int colon = location.indexOf(':');
        String namespace = colon <= 0 ? DEFAULT_NAMESPACE : location.substring(0, colon);
        return new Identifier(namespace, location.substring(colon + 1));
    }

    /** Like {@link #parse}, but null for invalid text. */
    public static Identifier tryParse(String location) {
        return read(location).result().orElse(null);
    }

    private static DataResult<Identifier> read(String location) {
        try {
            return DataResult.success(parse(location));
        } catch (IllegalArgumentException e) {
            return DataResult.error(() -> "Not a valid resource location: " + location + " " + e.getMessage());
        }
    }

    private static boolean isValid(String text, boolean path) {
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            boolean ok = c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '_' || c == '.' || c == '-';
            if (!ok && !(path && c == '/')) return false;
        }
        return true;
    }

    /** The namespace, e.g. {@code jrhelves}. */
    public String getNamespace() {
        return namespace;
    }

    /** The path, e.g. {@code expeditions}. */
    public String getPath() {
        return path;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Identifier other && namespace.equals(other.namespace) && path.equals(other.path);
    }

    @Override
    public int hashCode() {
        return 31 * namespace.hashCode() + path.hashCode();
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}

// Stand-in for Minecraft's net.minecraft.tags.TagKey: only what the mod uses.
package net.minecraft.tags;

import java.util.HashSet;
import java.util.Set;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * A named set of registry entries. The game loads tag contents from data packs; here the vanilla
 * tags the mod reads carry their members directly (see {@link BlockTags}, {@link ItemTags}, {@link FluidTags}).
 */
public final class TagKey<T> {
    private final ResourceKey<? extends Registry<T>> registry;
    private final Identifier location;
    private final Set<Identifier> members;

    private TagKey(ResourceKey<? extends Registry<T>> registry, Identifier location, Set<Identifier> members) {
        this.registry = registry;
        this.location = location;
        this.members = members;
    }

    /** A vanilla tag over the given {@code minecraft:} entry paths. */
    static <T> TagKey<T> vanilla(ResourceKey<? extends Registry<T>> registry, String name, Set<String> paths) {
        Set<Identifier> ids = new HashSet<>();
        for (String path : paths) ids.add(Identifier.fromNamespaceAndPath("minecraft", path));
        return new TagKey<>(registry, Identifier.fromNamespaceAndPath("minecraft", name), Set.copyOf(ids));
    }

    /** The registry the tag is over. */
    public ResourceKey<? extends Registry<T>> registry() {
        return registry;
    }

    /** The tag's id. */
    public Identifier location() {
        return location;
    }

    /** Whether the entry registered under {@code id} is a member (stand-in for the game's tag lookup). */
    public boolean contains(Identifier id) {
        return members.contains(id);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TagKey<?> t && t.registry.equals(registry) && t.location.equals(location);
    }

    @Override
    public int hashCode() {
        return registry.hashCode() * 31 + location.hashCode();
    }

    @Override
    public String toString() {
        return "TagKey[" + registry.identifier() + " / " + location + "]";
    }
}

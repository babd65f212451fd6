package com.soldelio.elves.entity;

import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;

/**
 * Decides how a guard treats an entity type. A target is a {@link Verdict#FOE} when it is a monster
 * ({@code MobCategory.MONSTER}) or on the extra-hostile lists; it is a {@link Verdict#FRIEND} for the
 * villager family and the allied namespaces; and it is {@link Verdict#IGNORE} for the excluded types
 * and every other non-hostile.
 */
public final class GuardTargets {

    /** Plain verdict, kept free of guard state. */
    public enum Verdict { FOE, FRIEND, IGNORE }

    /** Entity types a guard never engages regardless of category. */
    private static final Set<EntityType<?>> EXCLUDED = Set.of(
            EntityTypes.ENDERMAN,
            EntityTypes.CREEPER
    );

    /** Vanilla types that are always treated as friends. */
    private static final Set<EntityType<?>> FRIENDLY_TYPES = Set.of(
            EntityTypes.VILLAGER,
            EntityTypes.WANDERING_TRADER,
            EntityTypes.IRON_GOLEM
    );

    /** Extra creature ids guards also engage beyond {@code MobCategory.MONSTER}. */
    private static final Set<String> EXTRA_HOSTILE_IDS = Set.of(
            "jrhcreatures:gnoll", "jrhcreatures:gnoll_king", "jrhcreatures:goblin", "jrhcreatures:hobgoblin");
    /** Namespaces whose mobs are engaged even if typed non-monster. */
    private static final Set<String> HOSTILE_NAMESPACES = Set.of("jrhgiants");

    private GuardTargets() {}

    /** Whether the guard should engage {@code entity}. */
    public static boolean isGuardTarget(LivingEntity entity) {
        // A null entity is never a target; FRIEND and IGNORE both mean the guard does not engage.
        return entity != null && classify(entity.getType()) == Verdict.FOE;
    }

    /**
     * Check order settles conflicts: exclusion beats everything, friends beat the hostile lists,
     * and the monster category is only the fallback.
     */
    public static Verdict classify(EntityType<?> type) {
        if (EXCLUDED.contains(type)) return Verdict.IGNORE;
        Identifier id = BuiltInRegistries.ENTITY_TYPE.getKey(type);
        // Friendly types and allied namespaces take precedence over the hostile lists.
        if (FRIENDLY_TYPES.contains(type)) return Verdict.FRIEND;
        if (isAlliedNamespace(id.getNamespace())) return Verdict.FRIEND;
        // Extra-hostile ids match on the full "namespace:path" string, so "jrhcreatures:goblin"
        // matches but a bare "goblin" does not.
        if (EXTRA_HOSTILE_IDS.contains(id.toString()) || HOSTILE_NAMESPACES.contains(id.getNamespace())) return Verdict.FOE;
        if (type.getCategory() == MobCategory.MONSTER) return Verdict.FOE;
        return Verdict.IGNORE;
    }

    /** True when the namespace is one of the allied mods. */
    public static boolean isAlliedNamespace(String namespace) {
        // ALLIED_NAMESPACES is declared below but is set at class initialisation, before any call
        // can reach this line.
        return ALLIED_NAMESPACES.contains(namespace);
    }

    /** True when the entity id (or its namespace) is on the extra-hostile lists. */
    public static boolean isExtraHostile(String id) {
        // The text before the first colon is the namespace. An id with no colon is taken as a bare
        // namespace, so "jrhgiants" on its own counts as hostile.
        return EXTRA_HOSTILE_IDS.contains(id) || HOSTILE_NAMESPACES.contains(id.contains(":")
                ? id.substring(0, id.indexOf(':')) : id);
    }

    /** Namespaces of allied mods. */
    private static final Set<String> ALLIED_NAMESPACES = Set.of("jrhdwarves", "jrhelves");
}

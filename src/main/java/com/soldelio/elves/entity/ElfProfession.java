package com.soldelio.elves.entity;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.npc.villager.VillagerProfession;

/**
 * The professions of the High Elves, each optionally mapped to a vanilla {@link VillagerProfession}.
 *
 * <p>Professions with a vanilla look-alike expose it through {@link #vanillaKey()}; the rest keep a
 * {@code null} key.
 *
 * <p><b>Fixtures</b> ({@link #fixture()}) are the deed clerk, the recruiter and the expedition master;
 * they and the guard do not seek employment.
 */
public enum ElfProfession {
    // Smiths.
    WEAPONSMITH(VillagerProfession.WEAPONSMITH),
    TOOLSMITH(VillagerProfession.TOOLSMITH),

    // Other professions mapped onto their vanilla villager counterparts.
    LIBRARIAN(VillagerProfession.LIBRARIAN),
    ARMORER(VillagerProfession.ARMORER),
    BUTCHER(VillagerProfession.BUTCHER),
    CARTOGRAPHER(VillagerProfession.CARTOGRAPHER),
    CLERIC(VillagerProfession.CLERIC),
    FARMER(VillagerProfession.FARMER),
    FISHERMAN(VillagerProfession.FISHERMAN),
    FLETCHER(VillagerProfession.FLETCHER),
    LEATHERWORKER(VillagerProfession.LEATHERWORKER),
    MASON(VillagerProfession.MASON),
    SHEPHERD(VillagerProfession.SHEPHERD),

    // Fixture: no vanilla look-alike.
    DEED_CLERK(null),

    // Fixture: no vanilla look-alike.
    RECRUITER(null),

    // Guard: no vanilla look-alike.
    GUARD(null),

    // Fixture: no vanilla look-alike.
    EXPEDITION_MASTER(null);

    /**
     * Null for the fixtures and the guard, so callers must handle a null key before looking it up.
     */
    private final ResourceKey<VillagerProfession> vanillaKey;

    ElfProfession(ResourceKey<VillagerProfession> vanillaKey) {
        this.vanillaKey = vanillaKey;
    }

    /** The vanilla key this profession maps to, or {@code null} if it has no vanilla look-alike. */
    public ResourceKey<VillagerProfession> vanillaKey() {
        return vanillaKey;
    }

    /** Fixtures: the deed clerk, the recruiter and the expedition master. */
    public boolean fixture() {
        // Adding a fixture means adding it here too; the other methods derive from this check.
        return this == DEED_CLERK || this == RECRUITER || this == EXPEDITION_MASTER;
    }

    /** Everything but the fixtures and the guard. */
    public boolean seeksEmployment() {
        // The guard is not a fixture but is still excluded, so only the thirteen vanilla-mapped
        // professions seek employment.
        return !fixture() && this != GUARD; // guard patrols instead
    }

    /** Alias for {@link #seeksEmployment()}. */
    public boolean performer() {
        // Same answer as seeksEmployment() in every case; change one and the other follows.
        return seeksEmployment();
    }
}

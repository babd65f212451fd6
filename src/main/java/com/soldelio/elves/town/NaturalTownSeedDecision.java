package com.soldelio.elves.town;

/** Seeding decision: skip when already seeded, only set the flag when towns already exist, otherwise seed. */
public enum NaturalTownSeedDecision {
    SKIP,
    SET_FLAG_ONLY,
    SEED;

    public static NaturalTownSeedDecision decide(boolean alreadySeeded, int existingTownCount) {
        if (alreadySeeded) return SKIP;
        // A count of 0 or below seeds. Otherwise, e.g. decide(false, 3), only the flag is set and
        // no towns are added.
        return existingTownCount > 0 ? SET_FLAG_ONLY : SEED;
    }
}

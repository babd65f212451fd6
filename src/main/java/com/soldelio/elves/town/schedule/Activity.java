package com.soldelio.elves.town.schedule;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.soldelio.elves.entity.ElfState;

/**
 * What a schedule asks an elf to do, with the coarse {@link ElfState} that its goals run on and
 * whether it holds the elf at one anchor (so an unloaded record can be placed there).
 */
public enum Activity {
    /** Work at the forge (the smiths). */
    TEND_FORGE(ElfState.WORK, true),
    /** Work at the job site (the other trades); the same executor as the forge. */
    WORK_JOB(ElfState.WORK, true),
    /** A guard's patrol around his rally point. */
    PATROL(ElfState.WORK, true),
    /** Stand at an anchor: the well, the tavern, a free-time stop, an audience seat. */
    VISIT(ElfState.IDLE, true),
    /** Play a part on a stage mark. */
    PERFORM(ElfState.IDLE, true),
    /** Roam in search of a job site and a bed. */
    SEEK(ElfState.SEEKING, false),
    /** Get out of the rain: home to bed, without sleeping. */
    SEEK_SHELTER(ElfState.GO_HOME, true),
    GO_HOME(ElfState.GO_HOME, true),
    SLEEP(ElfState.SLEEP, true),
    /** Rest at home (a guard off shift). */
    IDLE(ElfState.IDLE, true),
    /** Greet a nearby player; only ever a reactive overlay, never a planned activity. */
    GREET(ElfState.IDLE, false);

    /** Persists an activity by its name. */
    public static final Codec<Activity> CODEC = Codec.STRING.comapFlatMap(name -> {
        try {
            return DataResult.success(Activity.valueOf(name));
        } catch (IllegalArgumentException e) {
            return DataResult.error(() -> "Unknown activity: " + name);
        }
    }, Activity::name);

    private final ElfState elfState;
    private final boolean fixedLocation;

    Activity(ElfState elfState, boolean fixedLocation) {
        this.elfState = elfState;
        this.fixedLocation = fixedLocation;
    }

    /** The behavioural state the elf's goals read while doing this. */
    public ElfState elfState() { return elfState; }

    /** True when the activity keeps the elf at its planned anchor. */
    public boolean fixedLocation() { return fixedLocation; }
}

package com.soldelio.elves.town.schedule;

import com.soldelio.elves.entity.HighElfBlacksmith;
import com.soldelio.elves.town.ElfRecord;
import com.soldelio.elves.town.TownRecord;

/**
 * What a plan is evaluated against: the day clock, the weather, the elf's record and town, and,
 * for a loaded elf, its live entity. An ambient context (no entity) answers only the ambient
 * {@link Condition}s; local ones and the reactive rules need a loaded elf.
 */
public final class EvalContext {

    private final long clock;
    private final WeatherKind weather;
    private final HighElfBlacksmith elf;
    private final ElfRecord record;
    private final TownRecord town;

    private EvalContext(long clock, WeatherKind weather, HighElfBlacksmith elf, ElfRecord record,
                        TownRecord town) {
        this.clock = clock;
        this.weather = weather;
        this.elf = elf;
        this.record = record;
        this.town = town;
    }

    /** A context for a record planned without its entity; {@code town} may be null. */
    public static EvalContext ambient(long clock, WeatherKind weather, ElfRecord record, TownRecord town) {
        return new EvalContext(clock, weather, null, record, town);
    }

    /** A context for a record whose live entity is at hand; {@code town} may be null. */
    public static EvalContext loaded(long clock, WeatherKind weather, HighElfBlacksmith elf,
                                     ElfRecord record, TownRecord town) {
        return new EvalContext(clock, weather, elf, record, town);
    }

    /** The time of day, 0 to 23999, whatever day the clock is on. */
    public int timeOfDay() { return TownDay.timeOfDay(clock); }

    public WeatherKind weather() { return weather; }

    /** The live entity, or null in an ambient context. */
    public HighElfBlacksmith elf() { return elf; }

    /** The record planned. */
    public ElfRecord record() { return record; }

    /** The elf's town, or null for a town-less elf. */
    public TownRecord town() { return town; }

    /** True when the elf's entity is at hand, so local conditions can be evaluated. */
    public boolean isLoaded() { return elf != null; }
}

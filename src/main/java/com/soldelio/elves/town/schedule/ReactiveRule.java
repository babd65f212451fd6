package com.soldelio.elves.town.schedule;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

/**
 * An overlay over the planned activity of a loaded elf: while {@code when} holds and the planned
 * activity is one of {@code during} (any, when empty), the elf does {@code activity} as well.
 */
public record ReactiveRule(Condition when, Activity activity, List<Activity> during) {

    /** Persists a rule. */
    public static final Codec<ReactiveRule> CODEC = RecordCodecBuilder.create(i -> i.group(
            Condition.CODEC.fieldOf("when").forGetter(ReactiveRule::when),
            Activity.CODEC.fieldOf("activity").forGetter(ReactiveRule::activity),
            Activity.CODEC.listOf().optionalFieldOf("during", List.of())
                    .forGetter(ReactiveRule::during)
    ).apply(i, ReactiveRule::new));
}

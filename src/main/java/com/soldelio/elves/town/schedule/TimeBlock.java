package com.soldelio.elves.town.schedule;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

/**
 * One stretch of a schedule day: from {@code startTick} (time of day) until the next block starts,
 * the elf does {@code activity} at {@code anchor}, unless one of the {@code variants} holds; the
 * first variant whose condition holds wins.
 */
public record TimeBlock(int startTick, Activity activity, AnchorRef anchor, List<Variant> variants) {

    /** Persists a block with its variants. */
    public static final Codec<TimeBlock> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.INT.fieldOf("start").forGetter(TimeBlock::startTick),
            Activity.CODEC.fieldOf("activity").forGetter(TimeBlock::activity),
            AnchorRef.CODEC.fieldOf("anchor").forGetter(TimeBlock::anchor),
            Variant.CODEC.listOf().optionalFieldOf("variants", List.of()).forGetter(TimeBlock::variants)
    ).apply(i, TimeBlock::new));

    /** A block with no variants. */
    public TimeBlock(int startTick, Activity activity, AnchorRef anchor) {
        this(startTick, activity, anchor, List.of());
    }

    /** An alternative for the block, taken while {@code when} holds. */
    public record Variant(Condition when, Activity activity, AnchorRef anchor) {

        /** Persists a variant. */
        public static final Codec<Variant> CODEC = RecordCodecBuilder.create(i -> i.group(
                Condition.CODEC.fieldOf("when").forGetter(Variant::when),
                Activity.CODEC.fieldOf("activity").forGetter(Variant::activity),
                AnchorRef.CODEC.fieldOf("anchor").forGetter(Variant::anchor)
        ).apply(i, Variant::new));
    }
}

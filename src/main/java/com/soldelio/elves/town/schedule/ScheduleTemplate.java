package com.soldelio.elves.town.schedule;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Comparator;
import java.util.List;

/**
 * A schedule day: its time blocks, in start order, and the reactive rules laid over them. The last
 * block of the day runs on past midnight until the first one starts.
 */
public record ScheduleTemplate(String id, List<TimeBlock> blocks, List<ReactiveRule> reactiveRules) {

    /** Persists a template with its blocks, variants, conditions and reactive rules. */
    public static final Codec<ScheduleTemplate> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.fieldOf("id").forGetter(ScheduleTemplate::id),
            TimeBlock.CODEC.listOf().fieldOf("blocks").forGetter(ScheduleTemplate::blocks),
            ReactiveRule.CODEC.listOf().optionalFieldOf("reactive", List.of())
                    .forGetter(ScheduleTemplate::reactiveRules)
    ).apply(i, ScheduleTemplate::new));

    /** Keeps the blocks in start order, whatever order they are given in. */
    public ScheduleTemplate {
        blocks = blocks.stream().sorted(Comparator.comparingInt(TimeBlock::startTick)).toList();
        reactiveRules = List.copyOf(reactiveRules);
    }

    /** The block running at {@code timeOfDay} (0 to 23999). */
    public TimeBlock blockAt(int timeOfDay) {
        // Before the first start, the day's last block is still running from the evening before.
        TimeBlock running = blocks.get(blocks.size() - 1);
        for (TimeBlock block : blocks) {
            if (block.startTick() > timeOfDay) break;
            running = block;
        }
        return running;
    }
}

package com.soldelio.elves.town.schedule;

import com.soldelio.elves.town.ElfRecord;

import net.minecraft.core.BlockPos;

/**
 * Picks what an elf does now from its {@link ScheduleTemplate}: the running block, or the first of
 * its variants whose condition holds. Pure: a record and a context in, a plan out.
 */
public final class SchedulePlanner {

    private SchedulePlanner() {}

    /** An activity and the world position it takes place at (null when the anchor is unset). */
    public record ResolvedPlan(Activity activity, BlockPos worldAnchor) {}

    /** The plan for {@code record} under {@code template} in {@code ctx}. */
    public static ResolvedPlan plan(ScheduleTemplate template, ElfRecord record, EvalContext ctx) {
        TimeBlock block = template.blockAt(ctx.timeOfDay());
        for (TimeBlock.Variant variant : block.variants()) {
            // Without the entity a local condition cannot be answered, so its variant is passed over.
            if (!variant.when().ambient() && !ctx.isLoaded()) continue;
            if (variant.when().evaluate(ctx)) {
                return new ResolvedPlan(variant.activity(), variant.anchor().resolve(record, ctx.town()));
            }
        }
        return new ResolvedPlan(block.activity(), block.anchor().resolve(record, ctx.town()));
    }

    /**
     * The reactive overlay on {@code current} for a loaded elf: the activity of the first rule that
     * applies, or null. Never fires in an ambient context.
     */
    public static Activity reactive(ScheduleTemplate template, Activity current, EvalContext ctx) {
        if (!ctx.isLoaded()) return null;
        for (ReactiveRule rule : template.reactiveRules()) {
            if (!rule.during().isEmpty() && !rule.during().contains(current)) continue;
            if (rule.when().evaluate(ctx)) return rule.activity();
        }
        return null;
    }
}

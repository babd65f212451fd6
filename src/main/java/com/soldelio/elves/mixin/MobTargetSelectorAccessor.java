/*
 * Mixin accessor on Mob whose two getters return the mob's targetSelector and goalSelector, so
 * code outside Mob can reach its AI goal selectors.
 */
package com.soldelio.elves.mixin;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.GoalSelector;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes a Mob's goal and target selectors. */
@Mixin(Mob.class)
public interface MobTargetSelectorAccessor {
    @Accessor("targetSelector")
    GoalSelector jrhelves$getTargetSelector();

    @Accessor("goalSelector")
    GoalSelector jrhelves$getGoalSelector();
}

/*
 * Checks, on a real server level saved in a temporary folder, what the mod's entity-load hook adds
 * to hostile mobs and how those goals then act. Five mobs are spawned far apart and passed through
 * JrhElves.onEntityLoad. Their goal and target selectors, reached through the mixin accessor, are
 * then searched for the hunt and flee goals. A one-off elf type is then built so an elf can be
 * spawned, and the level is ticked to watch the zombie and the creeper react.
 */
package com.soldelio.elves;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldelio.elves.entity.HighElfBlacksmith;
import com.soldelio.elves.entity.LoadedElves;
import com.soldelio.elves.mixin.MobTargetSelectorAccessor;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.goal.WrappedGoal;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JrhElvesTest {

    /**
     * Puts the mob at the centre of block column x, at height 64 and z 0.5, facing yaw 0, before
     * adding it to the level.
     */
    private static <T extends Mob> T spawn(ServerLevel level, EntityType<T> type, int x) {
        T mob = type.create(level, EntitySpawnReason.MOB_SUMMONED);
        mob.snapTo(x + 0.5, 64, 0.5, 0.0F, 0.0F);
        level.addFreshEntity(mob);
        return mob;
    }

    /** The priority of the first goal of {@code type} in {@code selector}, or -1. */
    private static int priority(GoalSelector selector, Class<?> type) {
        // Goals are checked in the selector's own order, so if two goals match, the first one
        // found decides.
        for (WrappedGoal wrapped : selector.getAvailableGoals()) {
            if (type.isInstance(wrapped.getGoal())) return wrapped.getPriority();
        }
        return -1;
    }

    private static GoalSelector targets(Mob mob) {
        return ((MobTargetSelectorAccessor) mob).jrhelves$getTargetSelector();
    }

    @Test
    void hostileMobsHuntLoadedElvesAndCreepersFleeThem(@TempDir Path dir) {
        ServerLevel level = new MinecraftServer(dir).overworld();
        Mob zombie = spawn(level, EntityTypes.ZOMBIE, 10);
        Mob piglin = spawn(level, EntityTypes.ZOMBIFIED_PIGLIN, -40);
        Mob ravager = spawn(level, EntityTypes.RAVAGER, -60);
        Mob vindicator = spawn(level, EntityTypes.VINDICATOR, -80);
        Mob creeper = spawn(level, EntityTypes.CREEPER, -100);
        for (Mob mob : List.of(zombie, piglin, ravager, vindicator, creeper)) JrhElves.onEntityLoad(mob, level);

        // A result of -1 means no hunt goal, as for the zombified piglin; the ravager's hunt goal
        // sits at 4, one step behind the zombie's and the vindicator's at 3.
        assertEquals(3, priority(targets(zombie), LoadedElves.HuntElvesGoal.class));
        assertEquals(-1, priority(targets(piglin), LoadedElves.HuntElvesGoal.class));
        assertEquals(4, priority(targets(ravager), LoadedElves.HuntElvesGoal.class));
        assertEquals(3, priority(targets(vindicator), LoadedElves.HuntElvesGoal.class));
        assertEquals(3, priority(((MobTargetSelectorAccessor) creeper).jrhelves$getGoalSelector(),
                LoadedElves.FleeElvesGoal.class));

        // The hunt looks for no elf while none is counted as loaded in the level.
        ResourceKey<EntityType<?>> key = ResourceKey.create(Registries.ENTITY_TYPE,
                Identifier.fromNamespaceAndPath("jrhelves_test", "hunted"));
        EntityType<HighElfBlacksmith> elfType = EntityType.Builder.of(HighElfBlacksmith::new, MobCategory.CREATURE)
                .sized(0.6F, 2.0F).build(key);
        // A type built outside the registry has no default attributes, so they are put in before
        // the elf is spawned from it.
        DefaultAttributes.put(elfType, HighElfBlacksmith.createAttributes().build());
        HighElfBlacksmith elf = spawn(level, elfType, 0);
        for (int i = 0; i < 100; i++) level.tick();
        assertNull(zombie.getTarget());
        LoadedElves.onLoad(elf, level);
        // The loop ends as soon as a target is set, after at most 100 ticks, so the assertion
        // checks the first target the zombie picks.
        for (int i = 0; i < 100 && zombie.getTarget() == null; i++) level.tick();
        assertSame(elf, zombie.getTarget());

        // A creeper that comes near a loaded elf backs away from it.
        creeper.snapTo(-3.5, 64, 0.5, 0.0F, 0.0F);
        // The creeper starts 4 blocks from the elf at x 0.5 and must get past x -8 within 60
        // ticks, 4.5 blocks further away.
        for (int i = 0; i < 60; i++) level.tick();
        assertTrue(creeper.getX() < -8, "fled to x=" + creeper.getX());
    }
}

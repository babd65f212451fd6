package com.soldelio.elves.entity;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.AvoidEntityGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/**
 * How many high elves a {@link Level} currently has loaded, plus the goals that key off it.
 */
public final class LoadedElves {

	/**
	 * Keyed by level identity; the one-element array serves as a mutable counter.
	 */
	private static final Map<Level, int[]> PER_LEVEL = new IdentityHashMap<>();

	private LoadedElves() {}

	public static int in(Level level) {
		int[] n = PER_LEVEL.get(level);
		return n == null ? 0 : n[0];
	}

	/** Clears the counts when the server stops. */
	public static void register() {
		// Clearing on stop keeps counts and level references from carrying into the next server.
		NeoForge.EVENT_BUS.addListener(ServerStoppedEvent.class, event -> PER_LEVEL.clear());
	}

	/** Counts a loaded elf in its level. */
	public static void onLoad(Entity entity, Level level) {
		// Subclasses such as HighElfGuard are counted too.
		if (entity instanceof HighElfBlacksmith) PER_LEVEL.computeIfAbsent(level, k -> new int[1])[0]++;
	}

	public static void onUnload(Entity entity, Level level) {
		// An unload with no matching load drives the count below zero; the goals treat that as no
		// elves.
		if (entity instanceof HighElfBlacksmith) PER_LEVEL.computeIfAbsent(level, k -> new int[1])[0]--;
	}

	/**
	 * Targets high elves; finds nothing while no elf is loaded in the mob's level.
	 */
	public static final class HuntElvesGoal
			extends NearestAttackableTargetGoal<HighElfBlacksmith> {

		public HuntElvesGoal(Mob mob, boolean mustSee) {
			super(mob, HighElfBlacksmith.class, mustSee);
		}

		@Override
		protected void findTarget() {
			// Skips the entity search when no elf is loaded. The null target leaves the goal
			// unusable this time.
			if (in(mob.level()) <= 0) {
				target = null;
				return;
			}
			super.findTarget();
		}
	}

	/**
	 * Flees from high elves; inert while no elf is loaded in the mob's level.
	 */
	public static final class FleeElvesGoal
			extends AvoidEntityGoal<HighElfBlacksmith> {

		public FleeElvesGoal(PathfinderMob mob, float distance, double walkSpeed,
				double sprintSpeed) {
			super(mob, HighElfBlacksmith.class, distance, walkSpeed, sprintSpeed);
		}

		@Override
		public boolean canUse() {
			return in(mob.level()) > 0 && super.canUse();
		}
	}
}

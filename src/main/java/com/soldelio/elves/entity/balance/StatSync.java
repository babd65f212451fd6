package com.soldelio.elves.entity.balance;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * Shared helpers for syncing base attributes on load:
 * <ul>
 *   <li><b>base</b> — write a base attribute when it has drifted;</li>
 *   <li><b>maxHealth</b> — re-rate max health, healing only when it rises.</li>
 * </ul>
 * The ruled max-health is persisted under {@link #RULED_KEY} so a raise can be told apart
 * from a plain load.
 */
public final class StatSync {

	/** ValueInput/ValueOutput key for the ruled max-health. */
	public static final String RULED_KEY = "JrhRuledMaxHealth";

	private StatSync() {}

	/** Re-rate a base attribute in place; true when it actually moved. */
	public static boolean base(LivingEntity e, Holder<Attribute> attr, double value) {
		AttributeInstance inst = e.getAttribute(attr);
		// Exact comparison: the value is written only when it differs.
		if (inst != null && inst.getBaseValue() != value) {
			inst.setBaseValue(value);
			return true;
		}
		return false;
	}

	/**
	 * Re-rate max health; heal to full when it rises, otherwise clamp current health.
	 */
	public static void maxHealth(LivingEntity e, double value) {
		AttributeInstance inst = e.getAttribute(Attributes.MAX_HEALTH);
		if (inst != null && inst.getBaseValue() != value) {
			// Read before setBaseValue, which replaces the old base.
			boolean raised = value > inst.getBaseValue();
			inst.setBaseValue(value);
			if (raised) e.setHealth(e.getMaxHealth());
			else e.setHealth(Math.min(e.getHealth(), e.getMaxHealth()));
		}
	}

	/**
	 * Set max health and compare it with the value stamped in the save: unchanged leaves health
	 * alone, a raise heals to full, a drop clamps current health.
	 */
	public static void syncOnce(LivingEntity e, ValueInput input, double maxHealth) {
		// With no stamp, every positive maximum counts as a raise, so a save without the stamp
		// heals to full.
		double savedRuled = input.getDoubleOr(RULED_KEY, -1.0D); // -1 = no stamp in the save
		AttributeInstance mh = e.getAttribute(Attributes.MAX_HEALTH);
		// The base is set first so getMaxHealth below already sees the new value.
		if (mh != null) mh.setBaseValue(maxHealth);
		if (savedRuled == maxHealth) return;       // unchanged: keep the stored health
		// For example, stamp 30 and rule 40 heals to 40. Stamp 40, rule 30 and health 35 clamps to
		// 30 when there are no modifiers.
		if (maxHealth > savedRuled) e.setHealth(e.getMaxHealth()); // raised: heal to full
		else e.setHealth(Math.min(e.getHealth(), e.getMaxHealth()));
	}

	/** Stamp the ruled max health; call from {@code addAdditionalSaveData}. */
	public static void stamp(ValueOutput output, double maxHealth) {
		// This must be written on every save; without it the next load reads -1.
		output.putDouble(RULED_KEY, maxHealth);
	}
}

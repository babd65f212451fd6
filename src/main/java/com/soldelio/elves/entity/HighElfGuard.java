package com.soldelio.elves.entity;

import com.soldelio.elves.entity.balance.StatSync;
import com.soldelio.elves.entity.goal.GuardPatrolGoal;
import com.soldelio.elves.entity.goal.IdleElfGoal;
import com.soldelio.elves.registry.ModSounds;
import com.soldelio.elves.town.ElfRecord;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** Martial high elf: wields an iron spear up close and a bow once the target is at distance.
 *  Engages only targets vetted by {@link GuardTargets} and has no trades. */
public class HighElfGuard extends HighElfBlacksmith {
    /** Base attack damage. */
    public static final double ATTACK_DAMAGE = 6.0;
    /** Squared distance beyond which the guard switches to the bow; inside it, the spear. */
    private static final double RANGED_POSTURE_SQR = 4.0 * 4.0;
    /** Follow range (64 blocks). */
    public static final double GUARD_FOLLOW_RANGE = 64.0;
    /** Max health and armour. */
    public static final double GUARD_MAX_HEALTH = 40.0;
    public static final double GUARD_ARMOR = 8.0;

    public HighElfGuard(EntityType<? extends HighElfGuard> type, Level level) {
        super(type, level);
        setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_SPEAR));
        // Drop chance is per slot, so it also covers the bow that is swapped into the main hand in
        // combat.
        setDropChance(EquipmentSlot.MAINHAND, 0.0F); // the held weapon is never dropped
    }

    public static AttributeSupplier.Builder createGuardAttributes() {
        return createMobAttributes()
                .add(Attributes.MAX_HEALTH, GUARD_MAX_HEALTH)
                .add(Attributes.ARMOR, GUARD_ARMOR)
                .add(Attributes.MOVEMENT_SPEED, 0.5D)
                .add(Attributes.ATTACK_DAMAGE, ATTACK_DAMAGE)
                .add(Attributes.FOLLOW_RANGE, GUARD_FOLLOW_RANGE);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        // This runs after super so the stored health is already read and can be kept or clamped
        // against the new maximum.
        StatSync.syncOnce(this, input, GUARD_MAX_HEALTH);
        StatSync.base(this, Attributes.ARMOR, GUARD_ARMOR);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        // Without this stamp the next load reads -1 and heals the guard to full every time.
        StatSync.stamp(output, GUARD_MAX_HEALTH);
    }

    /**
     * Picks the day or night shift template from the parity of the id's hash, so the choice is
     * stable per guard.
     */
    public static String shiftTemplateFor(UUID elfId) {
        // Masking with 1 gives 0 or 1 even for a negative hash. Both names start with
        // "high_elf_guard", which repairBoundRecord relies on.
        return (elfId.hashCode() & 1) == 0 ? "high_elf_guard_day" : "high_elf_guard_night";
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(1, new MeleeAttackGoal(this, 1.1D, true));
        goalSelector.addGoal(2, new GuardPatrolGoal(this, 0.6D));
        goalSelector.addGoal(3, new IdleElfGoal(this, 0.5D));
        // Retaliation still passes through setTarget, so an attacker that GuardTargets does not
        // rate as FOE is never taken as a target.
        targetSelector.addGoal(1,
                new HurtByTargetGoal(this));
        // Looks for a target about once every 10 ticks. The target must be visible but need not be
        // reachable.
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(
                this, Mob.class, 10, true, false,
                (target, level) -> GuardTargets.isGuardTarget(target)));
    }

    @Override
    public boolean canAttack(LivingEntity target) {
        // A ghast is only attackable while it can be seen as an enemy; everything else uses the default rule.
        if (target != null && target.getType() == EntityTypes.GHAST) {
            return target.canBeSeenAsEnemy();
        }
        return super.canAttack(target);
    }

    @Override
    public void setTarget(LivingEntity target) {
        // Only guard targets are accepted; clearing the target is always allowed.
        if (target != null && !GuardTargets.isGuardTarget(target)) return;
        super.setTarget(target);
    }

    @Override
    protected void customServerAiStep(ServerLevel level) {
        super.customServerAiStep(level);
        boolean engaged = getTarget() != null && getTarget().isAlive();
        // Bow while the target is far, spear otherwise.
        boolean rangedPosture = engaged && distanceToSqr(getTarget()) > RANGED_POSTURE_SQR;
        ItemStack held = getMainHandItem();
        // The bow is used beyond 4 blocks: a target 5 blocks off gives 25 > 16. Items are replaced
        // only on a mismatch, not every tick.
        if (rangedPosture && !held.is(Items.BOW)) {
            setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.BOW));
        } else if (!rangedPosture && !held.is(Items.IRON_SPEAR)) {
            setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_SPEAR));
        }
        setCombatStance(engaged);
        // Aggression follows any set target, even a dead one not yet cleared. The regeneration
        // below gives 1 health per 60 ticks, so going from 1 to 40 takes 2340 ticks.
        setAggressive(getTarget() != null);
        // Slow regeneration while out of combat.
        if (tickCount % 60 == 0 && !engaged && getHealth() < getMaxHealth()) heal(1.0F);
    }

    @Override
    protected ElfRecord minimalRecord() {
        ElfRecord r = super.minimalRecord();
        r.setProfession(ElfProfession.GUARD);
        r.setScheduleTemplateId(shiftTemplateFor(r.elfId()));
        return r;
    }

    /** Repairs a bound record: guard profession, a guard schedule template and no offers. */
    @Override
    protected boolean repairBoundRecord(ElfRecord r) {
        boolean fixed = false;
        if (r.profession() != ElfProfession.GUARD) {
            r.setProfession(ElfProfession.GUARD);
            fixed = true;
        }
        String tpl = r.scheduleTemplateId();
        // An existing day or night template is kept. Only a missing or foreign one is re-derived
        // from the id.
        if (tpl == null || !tpl.startsWith("high_elf_guard")) { // either shift template
            r.setScheduleTemplateId(shiftTemplateFor(r.elfId()));
            fixed = true;
        }
        // A null offer list is left as it is; only a non-empty one is replaced.
        if (r.offers() != null && !r.offers().isEmpty()) {
            r.setOffers(new MerchantOffers());
            fixed = true;
        }
        return fixed;
    }

    /** The home anchor if set, otherwise the current position. */
    public BlockPos rallyPoint() {
        return getHomeAnchor() != null ? getHomeAnchor() : blockPosition();
    }

    /**
     * A fresh empty list on each call, so the guard never trades, whatever the record holds.
     */
    @Override
    public MerchantOffers getOffers() { return new MerchantOffers(); }

    @Override
    protected SoundEvent getAmbientSound() {
        return ModSounds.ELF_GUARD_AMBIENT;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return ModSounds.ELF_GUARD_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return ModSounds.ELF_GUARD_DEATH;
    }
}

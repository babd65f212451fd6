// Stand-in for Minecraft's net.minecraft.world.entity.Mob: only what the mod uses.
// Mixins don't run here, so this class carries the effect of the mod's mixin directly: it
// implements com.soldelio.elves.mixin.MobTargetSelectorAccessor over its goalSelector and
// targetSelector fields.
package net.minecraft.world.entity;

import com.soldelio.elves.mixin.MobTargetSelectorAccessor;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.phys.Vec3;

/** A living entity driven by goals: each server tick runs its selectors, navigation and controls. */
public abstract class Mob extends LivingEntity implements MobTargetSelectorAccessor {
    protected final GoalSelector goalSelector = new GoalSelector();
    protected final GoalSelector targetSelector = new GoalSelector();
    protected final LookControl lookControl;
    protected final MoveControl moveControl;
    protected final PathNavigation navigation;
    private LivingEntity target;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.lookControl = new LookControl(this);
        this.moveControl = new MoveControl(this);
        this.navigation = createNavigation(level);
        if (level != null && !level.isClientSide()) registerGoals();
    }

    /** Living attributes plus the follow range. */
    public static AttributeSupplier.Builder createMobAttributes() {
        return LivingEntity.createLivingAttributes().add(Attributes.FOLLOW_RANGE, 16.0);
    }

    /** Adds the mob's goals; called once from the constructor. */
    protected void registerGoals() {}

    protected PathNavigation createNavigation(Level level) { return new GroundPathNavigation(this, level); }

    public PathNavigation getNavigation() { return navigation; }

    public LookControl getLookControl() { return lookControl; }

    public MoveControl getMoveControl() { return moveControl; }

    public LivingEntity getTarget() { return target; }

    public void setTarget(LivingEntity target) { this.target = target; }

    /** The attack pose; inert on the stand-in. */
    public void setAggressive(boolean aggressive) {}

    /** Loot drop chances are inert on the stand-in: mobs drop nothing. */
    public void setDropChance(EquipmentSlot slot, float chance) {}

    /** The path cost of a kind of block; inert, as the stand-in has no path finder. */
    public void setPathfindingMalus(PathType type, float malus) {}

    protected SoundEvent getAmbientSound() { return null; }

    @Override
    public GoalSelector jrhelves$getTargetSelector() { return targetSelector; }

    @Override
    public GoalSelector jrhelves$getGoalSelector() { return goalSelector; }

    /** Target goals, then the other goals, then the mob's own step, then moving and looking. */
    @Override
    protected void serverAiStep() {
        targetSelector.tick();
        goalSelector.tick();
        navigation.tick();
        customServerAiStep((ServerLevel) level());
        moveControl.tick();
        lookControl.tick();
    }

    /** Per-tick logic of the mob itself, after its goals. */
    protected void customServerAiStep(ServerLevel level) {}

    /** Hits {@code target} for the mob's attack damage. */
    public boolean doHurtTarget(ServerLevel level, Entity target) {
        return target.hurtServer(level, level.damageSources().mobAttack(this), (float) getAttributeValue(Attributes.ATTACK_DAMAGE));
    }

    /** A player's right-click goes to {@link #mobInteract}. */
    @Override
    public InteractionResult interact(Player player, InteractionHand hand, Vec3 location) {
        return mobInteract(player, hand);
    }

    protected InteractionResult mobInteract(Player player, InteractionHand hand) { return InteractionResult.PASS; }
}

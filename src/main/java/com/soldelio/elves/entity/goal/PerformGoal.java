package com.soldelio.elves.entity.goal;

import com.soldelio.elves.entity.HighElfBlacksmith;
import com.soldelio.elves.theater.PlayPose;
import com.soldelio.elves.town.schedule.Activity;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.goal.Goal;

/**
 * Walks the elf to his scheduled {@code PERFORM} mark and holds the pose there.
 *
 * <p>Same shape as {@link VisitAnchorGoal} (it reads, never writes, {@code scheduledAnchor}).
 * The pose table:
 * <ul>
 *   <li>{@code FACE_AUDIENCE} / {@code FACE_PARTNER} — hold, look at {@code performLookTarget}.</li>
 *   <li>{@code GESTURE} — the same plus an occasional flourish: swing + an amethyst chime + a
 *       few particles.</li>
 *   <li>{@code LOOK_UP} — hold and look skyward.</li>
 *   <li>{@code LOOK_DOWN} / {@code KNEEL_SUB} — hold and look down ahead along the current yaw.</li>
 * </ul>
 */
public class PerformGoal extends Goal {

    /**
     * Compared between block positions, so the squared distance is a whole number: 2.25 admits
     * offsets like (1,1,0) but not (2,0,0).
     */
    private static final double AT_MARK_SQR = 1.5 * 1.5;   // 1.5 blocks squared
    /**
     * 200 ticks, ten seconds, before he is snapped onto the mark.
     */
    private static final int STUCK_TICKS_LIMIT = 200;

    private final HighElfBlacksmith elf;
    private final double speed;

    private int stuckTicks;
    /**
     * Counts only GESTURE ticks and is reset only in start, so a pose change keeps the count.
     */
    private int flourishTimer;

    public PerformGoal(HighElfBlacksmith elf, double speed) {
        this.elf = elf;
        this.speed = speed;
        this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        if (!elf.isActivationActive()) return false;
        return elf.getScheduledActivity() == Activity.PERFORM
                && elf.getScheduledAnchor() != null;
    }

    @Override
    public boolean canContinueToUse() {
        // Ends when the schedule leaves PERFORM or the anchor clears; stop then halts navigation.
        return canUse();
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;   // look control + flourish timing are per-tick work
    }

    @Override
    public void start() {
        this.stuckTicks = 0;
        this.flourishTimer = 0;
        moveToMark();
    }

    @Override
    public void stop() {
        elf.getNavigation().stop();
        this.stuckTicks = 0;
    }

    @Override
    public void tick() {
        BlockPos mark = elf.getScheduledAnchor();
        if (mark == null) {
            return;
        }

        if (elf.blockPosition().distSqr(mark) > AT_MARK_SQR) {
            // walking to the mark — same pathing cadence + safety-net teleport as VisitAnchorGoal
            if (elf.getNavigation().isDone()) {
                moveToMark();
            }
            if (++stuckTicks >= STUCK_TICKS_LIMIT) {
                stuckTicks = 0;
                elf.getNavigation().stop();
                elf.snapTo(mark.getX() + 0.5, mark.getY(), mark.getZ() + 0.5,
                        elf.getYRot(), elf.getXRot());
            }
            return;
        }
        stuckTicks = 0;
        // Stopped every tick at the mark so leftover pathing doesn't drift him off it.
        elf.getNavigation().stop();

        PlayPose pose = elf.getPerformPose();
        BlockPos gaze = elf.getPerformLookTarget();
        // Checked before the switch, which would throw NullPointerException on a null enum.
        if (pose == null) {
            return;   // no pose set — just stand
        }

        switch (pose) {
            case FACE_AUDIENCE, FACE_PARTNER -> lookAt(gaze);
            // The timer increments before the ServerLevel check, so it advances on both sides but
            // only the server fires the flourish.
            case GESTURE -> {
                lookAt(gaze);
                // a flourish every 40 ticks (~2s)
                if (++flourishTimer % 40 == 0 && elf.level() instanceof ServerLevel server) {
                    elf.swingForAttack(InteractionHand.MAIN_HAND);
                    elf.playSound(SoundEvents.AMETHYST_BLOCK_CHIME, 0.5F, 1.2F);
                    server.sendParticles(ParticleTypes.HAPPY_VILLAGER,
                            elf.getX(), elf.getEyeY() + 0.3, elf.getZ(), 3, 0.3, 0.3, 0.3, 0.0);
                }
            }
            // look one block ahead along the current yaw, one block below the feet
            case LOOK_DOWN, KNEEL_SUB -> {
                // Facing direction is (-sin yaw, cos yaw): yaw 0 looks toward +z, yaw 90 toward
                // -x.
                float yawRad = (float) Math.toRadians(elf.getYRot());
                elf.getLookControl().setLookAt(elf.getX() - Math.sin(yawRad), elf.getY() - 1.0,
                        elf.getZ() + Math.cos(yawRad));
            }
            // A point straight overhead has no horizontal direction; the 0.1 z offset supplies
            // one.
            case LOOK_UP -> elf.getLookControl().setLookAt(elf.getX(), elf.getEyeY() + 4.0,
                    elf.getZ() + 0.1);
            // Any other pose: stand without setting a look.
            default -> {
            }
        }
    }

    private void lookAt(BlockPos gaze) {
        if (gaze != null) {
            // Centre of the block, 1.5 above its base, roughly head height.
            elf.getLookControl().setLookAt(gaze.getX() + 0.5, gaze.getY() + 1.5, gaze.getZ() + 0.5);
        }
    }

    private void moveToMark() {
        BlockPos mark = elf.getScheduledAnchor();
        if (mark != null) {
            elf.getNavigation().moveTo(mark.getX() + 0.5, mark.getY(), mark.getZ() + 0.5, speed);
        }
    }
}

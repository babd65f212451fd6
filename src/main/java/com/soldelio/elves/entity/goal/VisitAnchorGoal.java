package com.soldelio.elves.entity.goal;

import com.soldelio.elves.entity.HighElfBlacksmith;
import com.soldelio.elves.town.schedule.Activity;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.ai.goal.Goal;

/**
 * Walks the elf to his scheduled {@code VISIT} anchor and lingers there, gazing at the elf's
 * perform look target when one is set, otherwise glancing around at random now and then.
 *
 * <p>Reads — never writes — {@link HighElfBlacksmith#getScheduledAnchor}.
 */
public class VisitAnchorGoal extends Goal {

    /** Close enough to "at the anchor" — squared distance. */
    private static final double AT_ANCHOR_SQR = 3.0 * 3.0;

    /** Navigation-stuck limit, same bail-out discipline as GoToBedGoal. */
    private static final int STUCK_TICKS_LIMIT = 200;

    private final HighElfBlacksmith elf;
    private final double speed;

    private int stuckTicks;
    private int lingerTicks;

    public VisitAnchorGoal(HighElfBlacksmith elf, double speed) {
        this.elf = elf;
        this.speed = speed;
        this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        if (!elf.isActivationActive()) return false;
        return elf.getScheduledActivity() == Activity.VISIT
                && elf.getScheduledAnchor() != null;
    }

    @Override
    public boolean canContinueToUse() {
        // Same check as canUse; stop halts navigation once VISIT ends or the anchor clears.
        return canUse();
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;   // look control + linger counting are per-tick work
    }

    @Override
    public void start() {
        this.stuckTicks = 0;
        // linger = a random countdown that paces the idle glances while at the anchor
        this.lingerTicks = 200 + elf.getRandom().nextInt(200);
        moveToAnchor();
    }

    @Override
    public void stop() {
        elf.getNavigation().stop();
        this.stuckTicks = 0;
    }

    @Override
    public void tick() {
        BlockPos anchor = elf.getScheduledAnchor();
        if (anchor == null) {
            return;
        }

        // Squared 9; between block positions, 3 blocks along one axis still counts as arrived.
        if (elf.blockPosition().distSqr(anchor) > AT_ANCHOR_SQR) {
            // walking to the anchor — re-path on done, stuck-recover after STUCK_TICKS_LIMIT
            if (elf.getNavigation().isDone()) {
                moveToAnchor();
            }
            if (++stuckTicks >= STUCK_TICKS_LIMIT) {
                this.stuckTicks = 0;
                elf.getNavigation().stop();
                // After 200 ticks, ten seconds, he is snapped to the anchor's block centre.
                elf.snapTo(anchor.getX() + 0.5, anchor.getY(), anchor.getZ() + 0.5,
                        elf.getYRot(), elf.getXRot());
            }
            return;
        }

        // at the anchor: hold it
        this.stuckTicks = 0;
        elf.getNavigation().stop();
        // Counts down only while at the anchor, so walking time doesn't use it up.
        if (--lingerTicks <= 0) {
            // nextInt(200) gives 0 to 199, so the countdown re-arms to 200 to 399 ticks; it only
            // paces glances and never ends the goal.
            this.lingerTicks = 200 + elf.getRandom().nextInt(200);   // re-arm the countdown
        }
        // gaze at the perform look target when there is one
        BlockPos gaze = elf.getPerformLookTarget();
        // A look target overrides the random glances and is re-aimed every tick.
        if (gaze != null) {
            elf.getLookControl().setLookAt(gaze.getX() + 0.5, gaze.getY() + 1.5, gaze.getZ() + 0.5);
        } else if (lingerTicks % 60 == 0) {
            // no look target: glance in a random direction every 60 ticks so it reads as standing,
            // not posing
            double ang = elf.getRandom().nextDouble() * Math.PI * 2.0;
            // A point 4 blocks out at eye height: ang = π/2 gives (x, eyeY, z + 4).
            elf.getLookControl().setLookAt(elf.getX() + Math.cos(ang) * 4.0,
                    elf.getEyeY(), elf.getZ() + Math.sin(ang) * 4.0);
        }
    }

    private void moveToAnchor() {
        BlockPos anchor = elf.getScheduledAnchor();
        if (anchor != null) {
            elf.getNavigation().moveTo(anchor.getX() + 0.5, anchor.getY(), anchor.getZ() + 0.5, speed);
        }
    }
}

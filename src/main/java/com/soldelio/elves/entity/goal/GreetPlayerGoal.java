package com.soldelio.elves.entity.goal;

import com.soldelio.elves.entity.HighElfBlacksmith;
import com.soldelio.elves.town.schedule.Activity;

import java.util.EnumSet;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;

/**
 * Reactive interruption — a {@link Activity#GREET greet} when a player comes near.
 *
 * <p>Owns the {@code LOOK} flag while running, so the elf turns to face the nearest player. On
 * start it plays a chime with a few particles (once per encounter) and starts the greet bow;
 * on stop the bow is cancelled.
 */
public class GreetPlayerGoal extends Goal {

    /** Radius within which a nearby player is greeted. */
    private static final double HOLD_RADIUS = 6.0;

    private final HighElfBlacksmith elf;
    /** One-shot guard so the discovery cue fires once per encounter, not every tick. */
    private boolean cuePlayed;

    public GreetPlayerGoal(HighElfBlacksmith elf) {
        this.elf = elf;
        // Only LOOK is claimed, so movement goals keep running and the greeting layers over
        // walking.
        this.setFlags(EnumSet.of(Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        // The nearest-player check also ends the goal once nobody is within 6 blocks; no greet
        // while a player is trading with him.
        return elf.isActivationActive()
                && elf.getReactiveActivity() == Activity.GREET
                && elf.getTradingPlayer() == null
                && elf.level().getNearestPlayer(elf, HOLD_RADIUS) != null;
    }

    @Override
    public boolean canContinueToUse() {
        return this.canUse();
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;   // keep the head tracking the approaching player
    }

    @Override
    public void start() {
        // On becoming "discovered", play the chime and throw a few sparkles. One-shot per encounter.
        if (!this.cuePlayed) {
            this.cuePlayed = true;
            elf.playSound(SoundEvents.AMETHYST_BLOCK_CHIME, 0.6F, 1.4F);
            // sendParticles exists only on ServerLevel; on a client level the sound still plays
            // but no sparkles are sent.
            if (elf.level() instanceof ServerLevel server) {
                // Three particles spread 0.3 on each axis around a point 0.3 above the eyes, with
                // speed 0.
                server.sendParticles(ParticleTypes.HAPPY_VILLAGER,
                        elf.getX(), elf.getEyeY() + 0.3, elf.getZ(), 3, 0.3, 0.3, 0.3, 0.0);
            }
        }
        // Tip into a bow for the greeting.
        elf.startGreetBow();
    }

    @Override
    public void stop() {
        // Re-arm the discovery cue for the next encounter.
        this.cuePlayed = false;
        // stop runs whenever canContinueToUse fails (player out of range, trade starts, activity
        // changes), so the bow never outlasts the greeting.
        elf.cancelGreetBow();
    }

    @Override
    public void tick() {
        // Track the nearest player while this goal owns LOOK.
        final Player player = elf.level().getNearestPlayer(elf, HOLD_RADIUS);
        if (player != null) {
            // 30 degrees per tick caps both yaw and pitch turning.
            elf.getLookControl().setLookAt(player.getX(), player.getEyeY(), player.getZ(),
                    30.0F, 30.0F);
        }
    }
}

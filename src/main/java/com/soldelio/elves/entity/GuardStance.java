package com.soldelio.elves.entity;

/**
 * The guard's ready stance while engaged: a forward lean eased in over {@value #EASE_IN_TICKS} ticks
 * and out over {@value #EASE_OUT_TICKS}, held while a target is set. Pure, like {@link ForgeLean}
 * and {@link GreetBow}.
 */
public final class GuardStance {

    public static final int EASE_IN_TICKS = 10; // lean into the stance
    public static final int EASE_OUT_TICKS = 10; // rise out of it

    private GuardStance() {}

    /** Smoothstep on {@code t} clamped to 0..1: 0 at 0, 1 at 1, 0.5 at the midpoint. */
    public static float shape(float t) {
        // The same eased curve as the forge lean, so both poses blend alike.
        return ForgeLean.shape(t);
    }
}

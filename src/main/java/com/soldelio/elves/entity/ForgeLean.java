package com.soldelio.elves.entity;

/**
 * The forge tend's lean, up to {@value #MAX_ANGLE_DEG} degrees. Peak is held {@value #HOLD_TICKS}
 * ticks, and the rest between strokes is held just as long. Pure, so the envelope can be unit-tested
 * away from the mob.
 */
public final class ForgeLean {

    public static final float MAX_ANGLE_DEG = 13f;

    public static final int EASE_DOWN_TICKS = 20; // eased lean
    public static final int HOLD_TICKS = 10; // held peak
    public static final int EASE_UP_TICKS = 20; // eased return
    public static final int REST_TICKS = 10; // held upright between strokes
    /**
     * 20 + 10 + 20 + 10 = 60 ticks per stroke.
     */
    public static final int PERIOD_TICKS = EASE_DOWN_TICKS + HOLD_TICKS + EASE_UP_TICKS + REST_TICKS;
    /** Ticks over which the lean envelope ramps in. */
    public static final int ENVELOPE_IN_TICKS = 10;

    /** Ticks over which the lean envelope ramps out. */
    public static final int ENVELOPE_OUT_TICKS = 5;

    private ForgeLean() {}

    /** Lean envelope at forge-lean clock {@code clock} (wrapped to 0..PERIOD_TICKS), 0..1. Eased down, held, eased up, held upright. */
    public static float cycle(float clock) {
        // Java's % keeps the sign of the dividend, so a negative clock gives a negative t here.
        float t = clock % PERIOD_TICKS;
        // Folds negatives back into range, e.g. clock -5 gives t 55, which falls in the upright
        // rest.
        if (t < 0) t += PERIOD_TICKS;
        if (t < EASE_DOWN_TICKS) return shape(t / EASE_DOWN_TICKS);
        t -= EASE_DOWN_TICKS;
        if (t < HOLD_TICKS) return 1f;
        t -= HOLD_TICKS;
        // Runs 1 down to 0 over 20 ticks, meeting the held peak and the rest without a jump.
        if (t < EASE_UP_TICKS) return shape(1f - t / EASE_UP_TICKS);
        return 0f; // REST_TICKS
    }

    /** Smoothstep on {@code t} clamped to 0..1. */
    public static float shape(float t) {
        // Without the clamp, inputs outside 0..1 would overshoot past the 0..1 envelope.
        t = Math.max(0f, Math.min(1f, t));
        return t * t * (3f - 2f * t);
    }
}

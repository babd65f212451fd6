package com.soldelio.elves.entity;

/**
 * The greeter's one-shot bow, up to {@value #MAX_ANGLE_DEG} degrees. Pure, so the envelope can be
 * unit-tested.
 */
public final class GreetBow {

    public static final int EASE_IN_TICKS = 10; // ease into the bow
    public static final int HOLD_TICKS = 12; // held at the bottom
    public static final int EASE_OUT_TICKS = 10; // rise back
    public static final int TOTAL_TICKS =
            EASE_IN_TICKS + HOLD_TICKS + EASE_OUT_TICKS; // 32 ticks

    public static final float MAX_ANGLE_DEG = 25f;

    private GreetBow() {}

    /** The 0..1 bow envelope at {@code elapsed} ticks into the bow (0..TOTAL); 0 outside. */
    public static float progress(float elapsed) {
        // Elapsed 0 and exactly 32 both give 0, matching the ends of the two ease curves.
        if (elapsed <= 0 || elapsed >= TOTAL_TICKS) return 0f;
        if (elapsed < EASE_IN_TICKS) return smoothstep(elapsed / EASE_IN_TICKS);
        if (elapsed < EASE_IN_TICKS + HOLD_TICKS) return 1f;
        // Runs from 1 to 0 over the last 10 ticks, e.g. elapsed 27 gives 0.5 and a half-depth bow.
        float outT = (TOTAL_TICKS - elapsed) / EASE_OUT_TICKS;
        return smoothstep(outT);
    }

    /**
     * No clamp; the range checks in progress() keep t within 0..1.
     */
    private static float smoothstep(float t) {
        return t * t * (3f - 2f * t);
    }
}

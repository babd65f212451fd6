package com.soldelio.elves.economy;

/**
 * PURE click-confirmation state for the Elven Architect trade. A single
 * left-click on a trade arms a short confirmation window and emits NOTHING;
 * a SECOND left-click on the SAME selection within the window confirms.
 * No Minecraft classes, so the state machine is unit-testable.
 */
public final class ArchitectConfirm {
    /** How long a first click stays armed for a confirming second click. */
    public static final long CONFIRM_WINDOW_TICKS = 100L; // 5 s
    /**
     * Minimum gap between arm and confirm, so a duplicate click right after
     * the arm never confirms.
     */
    public static final long CONFIRM_MIN_DELAY_TICKS = 12L; // 0.6 s

    public enum Outcome { ARMED, CONFIRMED, DEBOUNCED }

    /**
     * -1 means nothing is armed.
     */
    private int armedSelection = -1;
    private long armedAtTick;
    private long armedUntilTick;

    /**
     * Register a left-click at {@code nowTick}. Returns {@link Outcome#CONFIRMED}
     * when it repeats a still-armed first click at least
     * {@link #CONFIRM_MIN_DELAY_TICKS} after the first; a click too soon after
     * the arm yields {@link Outcome#DEBOUNCED} and leaves the arm in place;
     * otherwise {@link Outcome#ARMED}.
     */
    public Outcome click(int selection, long nowTick) {
        // Only the same selection re-clicked by armedUntilTick (inclusive) counts. Any other
        // selection re-arms on that selection.
        boolean windowOpen = armedSelection == selection && nowTick <= armedUntilTick;
        if (!windowOpen) {
            armedSelection = selection;
            armedAtTick = nowTick;
            armedUntilTick = nowTick + CONFIRM_WINDOW_TICKS;
            return Outcome.ARMED;
        }
        // Armed at tick 1000: a click at 1005 is DEBOUNCED, 1012 to 1100 CONFIRMED, 1101 re-arms.
        // DEBOUNCED does not extend the window.
        if (nowTick - armedAtTick < CONFIRM_MIN_DELAY_TICKS) {
            return Outcome.DEBOUNCED; // too soon to be a deliberate second click
        }
        armedSelection = -1; // confirmed -- consume the arm so a third click starts fresh
        return Outcome.CONFIRMED;
    }

    /** Cancel any armed state (screen closed / rebuilt). */
    public void disarm() {
        // The next click always arms, even on the same selection.
        armedSelection = -1;
    }
}

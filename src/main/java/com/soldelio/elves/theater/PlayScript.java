package com.soldelio.elves.theater;

import java.util.List;

/**
 * A play: how many actors it casts, and its beats. Each actor holds its latest beat until its next
 * one, opens on its first and keeps its last until the curtain comes down.
 */
public record PlayScript(String id, int slotCount, List<Beat> beats) {

    /**
     * From {@code atTick} (ticks into the play) the actor in {@code roleSlot} holds {@code pose} on
     * the town anchor {@code mark}, looking at the town anchor {@code look}.
     */
    public record Beat(int atTick, int roleSlot, PlayPose pose, String mark, String look) {}

    /** The beat the actor in {@code slot} holds {@code playTick} ticks into the play. */
    public Beat beatFor(int slot, long playTick) {
        Beat held = null;
        for (Beat beat : beats) {
            if (beat.roleSlot() != slot) continue;
            // Each slot's beats are listed in time order, and its first one opens the play.
            if (held != null && beat.atTick() > playTick) break;
            held = beat;
        }
        return held;
    }
}

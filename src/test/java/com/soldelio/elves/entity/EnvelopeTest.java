/*
 * Pins sampled values of the forge lean and greet bow animation curves at chosen ticks, each
 * within 1e-6.
 */
package com.soldelio.elves.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class EnvelopeTest {

    @Test
    void forgeLeanEasesHoldsAndRests() {
        assertEquals(0f, ForgeLean.cycle(0), 1e-6);
        assertEquals(0.5f, ForgeLean.cycle(10), 1e-6);
        assertEquals(1f, ForgeLean.cycle(25), 1e-6);
        assertEquals(0f, ForgeLean.cycle(55), 1e-6);
        // A negative tick gives the same value as tick 55.
        assertEquals(ForgeLean.cycle(55), ForgeLean.cycle(-5), 1e-6);
        // shape clamps its result to the range 0 to 1: 2 gives 1 and -1 gives 0.
        assertEquals(1f, ForgeLean.shape(2f), 1e-6);
        assertEquals(0f, ForgeLean.shape(-1f), 1e-6);
    }

    @Test
    void greetBowEnvelope() {
        assertEquals(0f, GreetBow.progress(0), 1e-6);
        assertEquals(1f, GreetBow.progress(15), 1e-6);
        assertEquals(0.5f, GreetBow.progress(27), 1e-6);
        // At its last tick the bow has returned to rest.
        assertEquals(0f, GreetBow.progress(GreetBow.TOTAL_TICKS), 1e-6);
    }
}

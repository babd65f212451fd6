/*
 * Checks the gate that picks which candidates are active: each candidate pairs an elf id with a
 * number, and select(tick, list) returns the ids of the lowest-numbered candidates, up to BUDGET
 * of them. One gate is driven across successive ticks. A lower newcomer must wait DWELL_TICKS
 * before it displaces a seated candidate, while a place freed by a leaver is filled on the very
 * next call.
 */
package com.soldelio.elves.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class ActivationGateTest {

    /**
     * Builds n candidates with fresh random ids whose numbers rise by step from from, so list
     * order is rank order; candidates(3, 0, 10) gives 0, 10 and 20.
     */
    static List<ActivationGate.Candidate> candidates(int n, double from, double step) {
        List<ActivationGate.Candidate> out = new ArrayList<>();
        for (int i = 0; i < n; i++) out.add(new ActivationGate.Candidate(UUID.randomUUID(), from + i * step));
        return out;
    }

    /**
     * Collects ids into a set so selections compare without regard to order.
     */
    static Set<UUID> ids(List<ActivationGate.Candidate> candidates) {
        Set<UUID> out = new HashSet<>();
        for (ActivationGate.Candidate c : candidates) out.add(c.elfId());
        return out;
    }

    @Test
    void theNearestWithinTheBudgetAndEveryoneBelowIt() {
        List<ActivationGate.Candidate> crowd = candidates(15, 0, 4);
        Set<UUID> active = new ActivationGate().select(0, crowd);
        // Fifteen candidates at 0 to 56 exceed the budget, so only the first BUDGET survive; the
        // three at 0, 10 and 20 all fit.
        assertEquals(ids(crowd.subList(0, ActivationGate.BUDGET)), active);
        List<ActivationGate.Candidate> few = candidates(3, 0, 10);
        assertEquals(ids(few), new ActivationGate().select(0, few));
    }

    @Test
    void aNearerNewcomerWaitsOutTheDwellThenTakesTheFarthestPlace() {
        ActivationGate gate = new ActivationGate();
        List<ActivationGate.Candidate> seated = candidates(ActivationGate.BUDGET, 100, 1);
        Set<UUID> before = gate.select(0, seated);
        List<ActivationGate.Candidate> withNewcomer = new ArrayList<>(seated);
        ActivationGate.Candidate newcomer = new ActivationGate.Candidate(UUID.randomUUID(), 1);
        withNewcomer.add(newcomer);
        // The newcomer at 1 is below every seated value, which starts at 100, yet until
        // DWELL_TICKS it is held out and the selection stays exactly as before.
        for (long t = 1; t < ActivationGate.DWELL_TICKS; t++) assertEquals(before, gate.select(t, withNewcomer));
        Set<UUID> after = gate.select(ActivationGate.DWELL_TICKS, withNewcomer);
        assertTrue(after.contains(newcomer.elfId()));
        // The candidate dropped is the highest seated one, at 100 + BUDGET - 1.
        assertFalse(after.contains(seated.get(ActivationGate.BUDGET - 1).elfId()));
        assertEquals(ActivationGate.BUDGET, after.size());
        // Nothing moves any more: the selection stays as it is.
        for (long t = ActivationGate.DWELL_TICKS + 1; t < 2000; t++) assertEquals(after, gate.select(t, withNewcomer));
    }

    @Test
    void leaversFreeTheirPlaceAtOnceAndAnEmptyListDrains() {
        ActivationGate gate = new ActivationGate();
        List<ActivationGate.Candidate> crowd = candidates(14, 10, 1);
        gate.select(0, crowd);
        List<ActivationGate.Candidate> lessOne = new ArrayList<>(crowd);
        lessOne.remove(0);
        // Removing the candidate at 10 lets the one at 10 + BUDGET in at tick 1 with no dwell,
        // because it fills a freed place instead of displacing anyone.
        Set<UUID> now = gate.select(1, lessOne);
        assertEquals(ids(lessOne.subList(0, ActivationGate.BUDGET)), now);
        gate.select(2, List.of());
        assertTrue(gate.current().isEmpty());
    }
}

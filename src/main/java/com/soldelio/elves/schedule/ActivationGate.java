package com.soldelio.elves.schedule;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Chooses which elves near players run their full AI: the {@link #BUDGET} nearest candidates. A
 * member keeps its place for {@link #DWELL_TICKS} after it was let in, even against a nearer
 * newcomer, so the selection does not churn; with nobody moving it settles and stays put.
 */
public final class ActivationGate {

    /** At most this many elves are active at once. */
    public static final int BUDGET = 12;
    /** Game ticks a member is held before a nearer candidate may take its place. */
    public static final long DWELL_TICKS = 100L;

    /** A gate candidate: an elf and its squared distance to the nearest player. */
    public record Candidate(UUID elfId, double distSqr) {}

    /** The selection: each member with the game tick it was let in. */
    private final Map<UUID, Long> admitted = new LinkedHashMap<>();

    /**
     * The selection for this tick from {@code candidates}. Members that are no longer candidates
     * leave at once and free places go to the nearest; a full selection trades a member for a nearer
     * candidate only once that member's dwell is over, the farthest first.
     */
    public Set<UUID> select(long gameTime, List<Candidate> candidates) {
        Map<UUID, Double> distance = new HashMap<>();
        for (Candidate c : candidates) distance.put(c.elfId(), c.distSqr());
        admitted.keySet().retainAll(distance.keySet());
        List<Candidate> nearestFirst = new ArrayList<>(candidates);
        // Ties are broken by id, so equal distances always order the same way.
        nearestFirst.sort(Comparator.comparingDouble(Candidate::distSqr).thenComparing(Candidate::elfId));
        for (Candidate c : nearestFirst) {
            if (admitted.containsKey(c.elfId())) continue;
            if (admitted.size() < BUDGET) {
                admitted.put(c.elfId(), gameTime);
                continue;
            }
            UUID farthest = null;
            double worst = c.distSqr();
            for (Map.Entry<UUID, Long> member : admitted.entrySet()) {
                double d = distance.get(member.getKey());
                if (gameTime - member.getValue() >= DWELL_TICKS && d > worst) {
                    worst = d;
                    farthest = member.getKey();
                }
            }
            // Candidates only get farther from here, so none of the rest can displace anyone either.
            if (farthest == null) break;
            admitted.remove(farthest);
            admitted.put(c.elfId(), gameTime);
        }
        return current();
    }

    /** A snapshot of the current selection. */
    public Set<UUID> current() {
        return Set.copyOf(admitted.keySet());
    }
}

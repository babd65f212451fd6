// Stand-in for Minecraft's net.minecraft.util.ProblemReporter: only what the mod uses.
package net.minecraft.util;

/** Receives the problems found while reading or writing saved data. */
@FunctionalInterface
public interface ProblemReporter {
    /** Ignores every problem. */
    ProblemReporter DISCARDING = problem -> { };

    /** Takes note of {@code problem}. */
    void report(Problem problem);

    /** One problem. */
    @FunctionalInterface
    interface Problem {
        /** What went wrong. */
        String description();
    }
}

// Stand-in for Minecraft's net.minecraft.util.RandomSource: only what the mod uses.
package net.minecraft.util;

import java.util.Random;

/** A random number source; seeded sources repeat their sequence, so jobs are deterministic. */
public interface RandomSource {
    /** A source seeded from the clock. */
    static RandomSource create() {
        return create(System.nanoTime());
    }

    /** A source with a fixed seed. */
    static RandomSource create(long seed) {
        Random random = new Random(seed);
        return new RandomSource() {
            @Override
            public int nextInt() {
                return random.nextInt();
            }

            @Override
            public int nextInt(int bound) {
                return random.nextInt(bound);
            }

            @Override
            public long nextLong() {
                return random.nextLong();
            }

            @Override
            public boolean nextBoolean() {
                return random.nextBoolean();
            }

            @Override
            public float nextFloat() {
                return random.nextFloat();
            }

            @Override
            public double nextDouble() {
                return random.nextDouble();
            }

            @Override
            public double nextGaussian() {
                return random.nextGaussian();
            }
        };
    }

    /** Any int. */
    int nextInt();

    /** An int in {@code [0, bound)}. */
    int nextInt(int bound);

    /** An int in {@code [origin, bound)}. */
    default int nextInt(int origin, int bound) {
        return origin + nextInt(bound - origin);
    }

    /** Any long. */
    long nextLong();

    /** A fair coin. */
    boolean nextBoolean();

    /** A float in {@code [0, 1)}. */
    float nextFloat();

    /** A double in {@code [0, 1)}. */
    double nextDouble();

    /** A normally distributed double. */
    double nextGaussian();
}

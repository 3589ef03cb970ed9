// Stand-in for Minecraft's random source (host not available here): a seeded java.util.Random.
package net.minecraft.util;

import java.util.Random;

public class RandomSource {
    private final Random random;

    public RandomSource(long seed) {
        this.random = new Random(seed);
    }

    /** create */
    public static RandomSource m_216327_() {
        return new RandomSource(new Random().nextLong());
    }

    /** nextLong */
    public long m_188505_() {
        return random.nextLong();
    }

    /** nextInt(bound) */
    public int m_188503_(int bound) {
        return random.nextInt(bound);
    }
}

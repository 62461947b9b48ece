/*
 * Backed by an unseeded java.util.Random, where Minecraft's RandomSource is an interface with its
 * own generators.
 */
package net.minecraft.util;

import java.util.Random;

/** Stand-in for Minecraft's RandomSource. */
public class RandomSource {
    private final Random random = new Random();

    public double m_188500_() {
        return random.nextDouble();
    }
}

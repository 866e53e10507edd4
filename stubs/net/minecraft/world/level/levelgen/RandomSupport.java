// Stand-in for Minecraft's net.minecraft.world.level.levelgen.RandomSupport (not the real class): only what dev.mc3 calls.
package net.minecraft.world.level.levelgen;

import java.util.concurrent.atomic.AtomicLong;

public final class RandomSupport {
    public static final long GOLDEN_RATIO_64 = -7046029254386353131L;
    public static final long SILVER_RATIO_64 = 7640891576956012809L;
    private static final AtomicLong SEED_UNIQUIFIER = new AtomicLong(8682522807148012L);

    private RandomSupport() {
    }

    /** Stafford's variant 13 of the 64-bit finaliser: a strong bit mixer. */
    public static long mixStafford13(long value) {
        value = (value ^ value >>> 30) * -4658895280553007687L;
        value = (value ^ value >>> 27) * -7723592293110705685L;
        return value ^ value >>> 31;
    }

    /** A seed that differs on every call (clock and a shared counter). */
    public static long generateUniqueSeed() {
        return SEED_UNIQUIFIER.updateAndGet(seed -> seed * 1181783497276652981L) ^ System.nanoTime();
    }
}

/*
 * Caches noise values per thread in a direct-mapped table keyed by an owner object's identity and
 * the exact bits of an x, y, z position. A caller brackets its work with enter() and exit(). While
 * the depth count is above zero, active() finds the memo through a 1024-slot table indexed by
 * thread id, so deeper code can reach it without the ThreadLocal. tryGet and put need enter() to
 * have run at least once on the instance, since the arrays are allocated there. A lookup is two
 * calls: tryGet() stores the cached value in a field and hitValue() returns it, so no other tryGet
 * may come between them.
 */
package dev.mc3.worldgen;

/**
 * Per-thread memo for noise-router fields. Each instance is owned by one thread
 * through a ThreadLocal and only touched by that thread.
 */
public final class ClimateNoiseMemo {
    static final int SIZE = 4096;
    private static final int MASK = SIZE - 1;
    private static final int SLOTS = 1024;
    private static final ThreadLocal<ClimateNoiseMemo> LOCAL = ThreadLocal.withInitial(() -> new ClimateNoiseMemo(Thread.currentThread().threadId()));
    private static final ClimateNoiseMemo[] BY_THREAD = new ClimateNoiseMemo[SLOTS];
    private final long threadId;
    private int depth;
    private Object[] owners;
    private double[] entries;
    private double hit;

    ClimateNoiseMemo(final long threadId) {
        this.threadId = threadId;
    }

    /** Returns the current thread's memo while it is entered, otherwise null. */
    public static ClimateNoiseMemo active() {
        long id = Thread.currentThread().threadId();
        // Two threads whose ids share the low ten bits map to the same slot; the threadId check
        // gives the second one null rather than another thread's memo.
        ClimateNoiseMemo memo = BY_THREAD[(int) id & (SLOTS - 1)];
        return memo != null && memo.threadId == id && memo.depth > 0 ? memo : null;
    }

    public static ClimateNoiseMemo enter() {
        ClimateNoiseMemo memo = LOCAL.get();
        if (memo.owners == null) {
            memo.owners = new Object[SIZE];
            // x, y, z and value are packed side by side for each slot.
            memo.entries = new double[SIZE * 4];
        }
        memo.depth++;
        int slot = (int) memo.threadId & (SLOTS - 1);
        // One lock for the check and the write, so colliding threads cannot both take the slot; it
        // also shows this thread the depth the holder set before its own locked check.
        synchronized (BY_THREAD) {
            ClimateNoiseMemo current = BY_THREAD[slot];
            // A slot is taken over only when it is empty or its holder has left every enter(), so a
            // colliding thread never displaces one still in use. Nested enter() calls find their own
            // memo already there.
            if (current != memo && (current == null || current.depth == 0)) BY_THREAD[slot] = memo;
        }
        return memo;
    }

    public void exit() {
        depth--;
    }

    private static int slot(final Object owner, final long x, final long y, final long z) {
        long hash = x * 0x9E3779B97F4A7C15L ^ y * 0xC2B2AE3D27D4EB4FL ^ z * 0x165667B19E3779F9L;
        hash ^= System.identityHashCode(owner) * 0x27D4EB2F165667C5L;
        hash ^= hash >>> 29;
        hash *= 0xBF58476D1CE4E5B9L;
        hash ^= hash >>> 32;
        return (int) hash & MASK;
    }

    public boolean tryGet(final Object owner, final double x, final double y, final double z) {
        long xb = Double.doubleToRawLongBits(x);
        long yb = Double.doubleToRawLongBits(y);
        long zb = Double.doubleToRawLongBits(z);
        final int i = slot(owner, xb, yb, zb);
        if (owners[i] != owner) return false;
        final double[] e = entries;
        int base = i << 2;
        // Raw bits are compared, not double values, so 0.0 and -0.0 are different keys; any
        // mismatch is a miss, since put overwrites a slot whatever it held.
        if (Double.doubleToRawLongBits(e[base]) != xb || Double.doubleToRawLongBits(e[base + 1]) != yb || Double.doubleToRawLongBits(e[base + 2]) != zb) return false;
        hit = e[base + 3];
        return true;
    }

    public double hitValue() {
        return hit;
    }

    public void put(final Object owner, final double x, final double y, final double z, final double value) {
        long xb = Double.doubleToRawLongBits(x);
        long yb = Double.doubleToRawLongBits(y);
        long zb = Double.doubleToRawLongBits(z);
        final int i = slot(owner, xb, yb, zb);
        owners[i] = owner;
        final double[] e = entries;
        int base = i << 2;
        e[base] = x; e[base + 1] = y; e[base + 2] = z; e[base + 3] = value;
    }
}

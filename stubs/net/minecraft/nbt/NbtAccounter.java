// Stand-in for Minecraft's net.minecraft.nbt.NbtAccounter (not the real class): only what dev.mc3 calls.
package net.minecraft.nbt;

/** Counts the bytes a read allocates and fails once they pass the quota. */
public final class NbtAccounter {
    private static final int MAX_DEPTH = 512;

    private final long quota;
    private long usage;

    private NbtAccounter(long quota) {
        this.quota = quota;
    }

    public static NbtAccounter create(long quota) {
        return new NbtAccounter(quota);
    }

    public static NbtAccounter unlimitedHeap() {
        return new NbtAccounter(Long.MAX_VALUE);
    }

    public void accountBytes(long bytes) {
        if (bytes < 0) throw new IllegalArgumentException("Tried to account NBT tag with negative size: " + bytes);
        usage += bytes;
        if (usage > quota) {
            throw new NbtAccounterException("Tried to read NBT tag that was too big; tried to allocate: " + usage
                    + " bytes where max allowed: " + quota);
        }
    }

    void checkDepth(int depth) {
        if (depth > MAX_DEPTH) throw new NbtAccounterException("Tried to read NBT tag with too high complexity, depth > " + MAX_DEPTH);
    }
}

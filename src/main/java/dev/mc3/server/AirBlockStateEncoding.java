package dev.mc3.server;

import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.PalettedContainerRO;

import org.jetbrains.annotations.Nullable;

/**
 * Process-lifetime cache of pre-encoded section NBT. {@link #airTag} holds the first all-air
 * {@code block_states} tag encoded in this process; {@link #SINGLE_VALUE} holds the encoded tag
 * of single-valued {@code block_states} / {@code biomes} containers, keyed by key and value and
 * bounded to {@link #MAX_SINGLE_VALUE_ENTRIES} entries. Cached tags are handed out shared unless
 * the {@code mc3.shareCachedSectionTags} system property is {@code false}, in which case a copy
 * is put instead.
 */
public final class AirBlockStateEncoding {

    static final String BLOCK_STATES_KEY = "block_states";
    @Nullable
    private static volatile Tag airTag;

    static final String BIOMES_KEY = "biomes";

    private static final int MAX_SINGLE_VALUE_ENTRIES = 4096;

    private record SingleKey(String key, Object value) {}

    private static final ConcurrentHashMap<SingleKey, Tag> SINGLE_VALUE = new ConcurrentHashMap<>();

    private static final boolean SHARE_CACHED_TAGS = !"false"
            .equalsIgnoreCase(System.getProperty("mc3.shareCachedSectionTags"));

    private AirBlockStateEncoding() {}

    public static @Nullable Object singleValue(final String key, final Object container) {
        if (!BLOCK_STATES_KEY.equals(key) && !BIOMES_KEY.equals(key)) {
            return null;
        }
        if (!(container instanceof PalettedContainerRO<?> paletted) || paletted.bitsPerEntry() != 0) {
            return null;
        }
        return paletted.get(0, 0, 0);
    }

    public static boolean putSingleCached(final CompoundTag out, final String key, final Object value) {
        final Tag cached = SINGLE_VALUE.get(new SingleKey(key, value));
        if (cached == null) {
            return false;
        }
        out.put(key, SHARE_CACHED_TAGS ? cached : cached.copy());
        return true;
    }

    public static void captureSingle(final CompoundTag out, final String key, final Object value) {
        final Tag encoded = out.get(key);
        if (encoded != null && SINGLE_VALUE.size() < MAX_SINGLE_VALUE_ENTRIES) {
            SINGLE_VALUE.putIfAbsent(new SingleKey(key, value), encoded.copy());
        }
    }

    /**
     * Whether {@code container} is a {@link #BLOCK_STATES_KEY} container that may hold nothing but
     * {@code minecraft:air}, so its encoding can be taken from the cached air tag.
     */
    public static boolean isPureAir(final String key, final Object container) {
        if (!BLOCK_STATES_KEY.equals(key)) {
            return false;
        }
        if (!(container instanceof PalettedContainerRO<?> paletted)) {
            return false;
        }
        // Only block-state containers are written under this key.
        final PalettedContainerRO<BlockState> states = (PalettedContainerRO<BlockState>) paletted;
        return !states.maybeHas(state -> !state.is(Blocks.AIR));
    }

    /**
     * Puts the cached all-air tag under {@code key}. Returns {@code false} (caller encodes the real
     * value) until an all-air section has been captured.
     */
    public static boolean putCached(final CompoundTag out, final String key) {
        final Tag cached = airTag;
        if (cached == null) {
            return false;
        }
        out.put(key, SHARE_CACHED_TAGS ? cached : cached.copy());
        return true;
    }

    /**
     * Records a copy of the tag a caller just encoded under {@code key}, unless an all-air tag
     * has already been captured.
     */
    public static void capture(final CompoundTag out, final String key) {
        final Tag encoded = out.get(key);
        if (encoded != null && airTag == null) {
            airTag = encoded.copy();
        }
    }

    /** Test-only: drops the captured tags so a test forces a new encode. */
    static void resetForTests() {
        airTag = null;
        SINGLE_VALUE.clear();
    }
}

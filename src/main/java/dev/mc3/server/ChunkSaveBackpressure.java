package dev.mc3.server;

import com.mojang.logging.LogUtils;

import java.util.Locale;
import java.util.function.DoubleSupplier;

import org.slf4j.Logger;

/**
 * Backpressure for column stores: on cubic levels a proposed store is shed once too many
 * stores are in flight. Shed columns stay dirty and are retried by the next autosave; stores
 * during the shutdown flush are never shed.
 */
public final class ChunkSaveBackpressure {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** Cap on column stores in flight in the normal-pressure regime. */
    public static final int MAX_ACTIVE_COLUMN_STORES = 64;

    /** Tighter column-store cap applied when old-gen occupancy is at or above 0.65. */
    public static final int PRESSURED_ACTIVE_COLUMN_STORES = 16;

    static final int WARN_EVERY_SHEDS = 64;

    private ChunkSaveBackpressure() {
    }

    /**
     * Shed decision without a heap signal; equivalent to
     * {@link #shouldShed(boolean, boolean, int, double)} with an old-gen occupancy of 0.
     */
    public static boolean shouldShed(
            final boolean cubicLevel,
            final boolean flushSaveAllInProgress,
            final int activeWrites) {
        return shouldShed(cubicLevel, flushSaveAllInProgress, activeWrites, 0.0D);
    }

    /**
     * The shed decision for one proposed store.
     *
     * @param cubicLevel              only cubic levels shed
     * @param flushSaveAllInProgress  the shutdown {@code saveAll} flush: never shed
     * @param activeWrites            column stores currently in flight
     * @param oldGenOccupancy         old-gen occupancy fraction; at or above 0.65 the cap
     *                                clamps to {@link #PRESSURED_ACTIVE_COLUMN_STORES}
     */
    public static boolean shouldShed(
            final boolean cubicLevel,
            final boolean flushSaveAllInProgress,
            final int activeWrites,
            final double oldGenOccupancy) {
        return cubicLevel && !flushSaveAllInProgress && activeWrites >= cap(oldGenOccupancy);
    }

    private static int cap(final double oldGenOccupancy) {
        return oldGenOccupancy >= 0.65
                ? PRESSURED_ACTIVE_COLUMN_STORES : MAX_ACTIVE_COLUMN_STORES;
    }

    /** A new meter that warns to the service log, reading old-gen occupancy from {@link HeapPressure}. */
    public static Meter meter() {
        return new Meter(LOGGER::warn);
    }

    static Meter forTesting(final ShedSink sink) {
        return new Meter(sink, () -> 0.0);
    }

    static Meter forTesting(final ShedSink sink, final DoubleSupplier heapFraction) {
        return new Meter(sink, heapFraction);
    }

    /** Where meter warnings go: the service log, or a capturing sink in unit tests. */
    @FunctionalInterface
    interface ShedSink {
        void warn(String message);
    }

    /**
     * Counts sheds and emits a rate-limited warning: the first shed warns immediately, and every
     * {@link #WARN_EVERY_SHEDS}-th shed after that repeats.
     */
    public static final class Meter {
        private final ShedSink sink;
        private final DoubleSupplier heapFraction;
        private long shed;

        Meter(final ShedSink sink, final DoubleSupplier heapFraction) {
            this.sink = sink;
            this.heapFraction = heapFraction;
        }

        private Meter(final ShedSink sink) {
            this(sink, HeapPressure::oldGenFraction);
        }

        /** @see #shouldShed(boolean, boolean, int, double) */
        public boolean onProposedStore(
                final boolean cubicLevel,
                final boolean flushSaveAllInProgress,
                final int activeWrites) {
            final double heap = this.heapFraction.getAsDouble();
            if (!shouldShed(cubicLevel, flushSaveAllInProgress, activeWrites,
                    heap)) {
                return false;
            }
            this.shed += 1L;
            if (this.shed == 1L || this.shed % ChunkSaveBackpressure.WARN_EVERY_SHEDS == 0L) {
                this.sink.warn(String.format(Locale.ROOT,
                        "Chunk save backpressure shed column store #%d (%d stores in flight,"
                                + " cap %d); shed columns stay dirty and are retried by the"
                                + " next autosave, shutdown flush saves are never shed",
                        this.shed, activeWrites, cap(heap)));
            }
            return true;
        }

        /** Total number of stores shed by this meter. */
        public long shedTotal() {
            return this.shed;
        }
    }

    /** Shed and in-flight column-store counts. */
    public interface Stats {
        long mc3$shedColumnStores();

        int mc3$activeColumnStores();
    }
}

package dev.mc3.server;

import dev.mc3.Mc3Config;
import dev.mc3.api.Cubic;
import dev.mc3.worldgen.Layer;
import dev.mc3.worldgen.LayeredChunkGenerator;

import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;

import org.jetbrains.annotations.Nullable;

/**
 * Light skip for column saves of layered cubic levels. Between {@link #begin} and {@link #end}
 * a section outside the primary layer's section band is reported as skippable when its slot is
 * canonical-shared, a windowed placeholder, or a covered stub slot.
 */
public final class ColumnSaveLight {
    private ColumnSaveLight() {
    }

    /** Whether {@code sectionY} lies outside the inclusive band {@code [bandMinSectionY, bandMaxSectionY]}. */
    static boolean outsideBand(final int sectionY, final int bandMinSectionY, final int bandMaxSectionY) {
        return sectionY < bandMinSectionY || sectionY > bandMaxSectionY;
    }

    private record Band(ChunkAccess chunk, int min, int max) {
    }

    /** The band for the chunk currently bracketed on this thread, or {@code null} when no skip applies. */
    private static final ThreadLocal<@Nullable Band> CURRENT = new ThreadLocal<>();

    /** Opens the bracket for {@code chunk}, recording the primary layer's section band when the skip applies. */
    public static void begin(final ServerLevel level, final ChunkAccess chunk) {
        Band band = null;
        final Mc3Config config = Mc3Config.get();
        if (config.skipCubeOwnedColumnSaveLight
                && CanonicalChunkSections.isTallLevel(chunk)
                && HaloColumnScoping.isEnabled(config)
                && Cubic.isCubic(level)
                && level.getChunkSource().getGenerator() instanceof LayeredChunkGenerator g
                && g.layers().size() > 1) {
            final Layer primary = g.primaryLayer();
            band = new Band(chunk,
                    SectionPos.blockToSectionCoord(primary.minY()),
                    SectionPos.blockToSectionCoord(primary.maxY()));
        }
        CURRENT.set(band);
    }

    /** Closes the bracket. */
    public static void end() {
        CURRENT.remove();
    }

    /**
     * Whether light for the section at {@code sectionPos} of the bracketed chunk may be skipped:
     * it lies outside the band and its live slot is canonical-shared, a windowed placeholder, or
     * a covered stub slot.
     */
    public static boolean skipsLight(final ChunkAccess chunk, final SectionPos sectionPos) {
        final Band band = CURRENT.get();
        if (band == null || band.chunk != chunk) {
            return false;
        }
        final int sectionY = sectionPos.y();
        if (!outsideBand(sectionY, band.min, band.max)) {
            return false;
        }
        final int index = chunk.getSectionIndexFromSectionY(sectionY);
        final LevelChunkSection[] sections = chunk.getSections();
        if (index < 0 || index >= sections.length) {
            return false;
        }
        final @Nullable LevelChunkSection live = sections[index];
        if (live == null) {
            return false;
        }
        return CanonicalChunkSections.isCanonicalShared(live)
                || CanonicalChunkSections.isWindowedPlaceholder(live)
                || StubCoveredColumns.isCoveredSlot(chunk, live);
    }
}

/*
 * Collects pending block and light changes for one holder, keyed by section y, until a consumer
 * drains them. Block changes are packed local positions grouped per section; block and sky light
 * changes are sets of section y values, merged into one set when drained.
 */
package dev.mc3.server;

import dev.mc3.api.cube.CubePos;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;
import it.unimi.dsi.fastutil.shorts.ShortOpenHashSet;
import it.unimi.dsi.fastutil.shorts.ShortSet;

import net.minecraft.world.level.LightLayer;

/** Pending block and light changes grouped by section y. */
public final class SparseSectionChanges {
    private Int2ObjectMap<ShortSet> blockChanges = new Int2ObjectOpenHashMap<>();
    private final IntSet blockLightChanges = new IntOpenHashSet();
    private final IntSet skyLightChanges = new IntOpenHashSet();

    /** Returns true when this call turns an empty block-change parcel into a non-empty one. */
    public boolean addBlock(final int sectionY, final short packedLocal) {
        final boolean firstPendingSection = this.blockChanges.isEmpty();
        // The result reflects only whether the map was empty beforehand, even if packedLocal was
        // already present elsewhere.
        this.blockChanges.computeIfAbsent(sectionY, ignored -> new ShortOpenHashSet()).add(packedLocal);
        return firstPendingSection;
    }

    /**
     * Returns false when CubePos rejects sectionY or the section was already pending for that
     * layer.
     */
    public boolean addLight(final LightLayer layer, final int sectionY) {
        if (!CubePos.isCubeCoordinate(sectionY)) {
            return false;
        }
        return lightChanges(layer).add(sectionY);
    }

    public boolean hasBlockChanges() {
        return !this.blockChanges.isEmpty();
    }

    public boolean hasChanges() {
        return this.hasBlockChanges() || !this.blockLightChanges.isEmpty() || !this.skyLightChanges.isEmpty();
    }

    /**
     * The map is handed over rather than copied, so the caller owns it and later additions go into
     * a fresh map.
     */
    public Int2ObjectMap<ShortSet> drainBlocks() {
        final Int2ObjectMap<ShortSet> drained = this.blockChanges;
        this.blockChanges = new Int2ObjectOpenHashMap<>();
        return drained;
    }

    public IntSet drainLightSections() {
        // A section pending for both layers appears once in the merged set.
        final IntSet drained = new IntOpenHashSet(this.blockLightChanges);
        drained.addAll(this.skyLightChanges);
        this.blockLightChanges.clear();
        this.skyLightChanges.clear();
        return drained;
    }

    private IntSet lightChanges(final LightLayer layer) {
        // Any layer other than SKY is counted as block light.
        return layer == LightLayer.SKY ? this.skyLightChanges : this.blockLightChanges;
    }
}

package dev.mc3.server;

import dev.mc3.api.cube.CubePos;

/** Conversions between column-slice (vanilla chunk) forms and cube-local forms. */
public final class DeferredLayerSlices {
    private DeferredLayerSlices() {
    }

    /**
     * Converts a chunk post-processing offset, packed {@code x | y << 4 | z << 8} within its section,
     * into the cube-local {@link CubePos#packLocal} form.
     */
    public static short cubeLocalPostProcessing(final short sectionPacked) {
        final int packed = Short.toUnsignedInt(sectionPacked);
        return CubePos.packLocal(packed & 15, (packed >>> 4) & 15, (packed >>> 8) & 15);
    }
}

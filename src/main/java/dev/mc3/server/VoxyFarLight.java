package dev.mc3.server;

import dev.mc3.api.cube.CubePos;
import dev.mc3.lighting.cube.CubeGenerationLight;

import java.util.Optional;

/** Sky light for far (Voxy) cubes, derived from the resident cubes above them. */
final class VoxyFarLight {
    private VoxyFarLight() {
    }

    /**
     * The cube's sky light derived from the opaque blocks of the cube and the loaded cubes above
     * it, reading no cube above {@code maxCubeY}; empty when one of those cubes is not loaded.
     */
    static Optional<byte[]> deriveSkyLayer(LevelCubeRepository repository, CubePos cube, int maxCubeY) {
        int ceiling = Math.min(maxCubeY, CubePos.MAX_COORDINATE);
        if (ceiling < cube.y()) {
            return Optional.empty();
        }
        return CubeGenerationLight.deriveSkyLight(cube, ceiling, offset ->
                repository.getIfLoaded(CubePos.of(cube.x(), cube.y() + offset, cube.z()))
                        .map(ResidentCube::lightScanSection)
                        .orElse(null));
    }
}

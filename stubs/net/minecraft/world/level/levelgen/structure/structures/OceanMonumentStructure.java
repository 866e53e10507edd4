// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.structures.OceanMonumentStructure (not the real class): only what dev.mc3 calls.
package net.minecraft.world.level.levelgen.structure.structures;

import java.util.Optional;

import net.minecraft.world.level.levelgen.structure.Structure;

/** The ocean monument. Stand-in: structures place nothing, so it never finds a generation point. */
public class OceanMonumentStructure extends Structure {

    public OceanMonumentStructure(final StructureSettings settings) {
        super(settings);
    }

    @Override
    protected Optional<GenerationStub> findGenerationPoint(final GenerationContext context) {
        return Optional.empty();
    }
}

package dev.mc3.mixin.worldgen;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.chunk.*;
import org.junit.jupiter.api.Test;

class WgMixTmpTest {
    @Test
    void applied() {
        assertTrue(dev.mc3.server.CanonicalChunkSections.Metadata.class.isAssignableFrom(LevelChunkSection.class));
        assertTrue(dev.mc3.worldgen.LayerNoiseShiftAccess.class.isAssignableFrom(ProtoChunk.class));
        PalettedContainerFactory f = PalettedContainerFactory.create(new RegistryAccess.ImmutableRegistryAccess(List.of()));
        LevelChunkSection s = new LevelChunkSection(f);
        s.acquire();
        assertEquals(1, ((dev.mc3.server.CanonicalChunkSections.Metadata) s).mc3$getCanonicalAcquireCount());
        s.release();
        ((dev.mc3.server.CanonicalChunkSections.Metadata) s).mc3$markWindowedPlaceholder();
        assertThrows(IllegalStateException.class, () -> s.setBlockState(0, 0, 0, net.minecraft.world.level.block.Blocks.STONE.defaultBlockState()));
        LevelChunkSection[] sections = new LevelChunkSection[600];
        try (var scope = dev.mc3.server.CanonicalChunkSections.beginLoadConstruction()) {
            var h = new net.minecraft.world.level.LevelHeightAccessor() {
                public int getMinY() { return 0; }
                public int getHeight() { return 600 * 16; }
            };
            ProtoChunk c = new ProtoChunk(new net.minecraft.world.level.ChunkPos(0, 0), UpgradeData.EMPTY, sections,
                new net.minecraft.world.ticks.ProtoChunkTicks<>(), new net.minecraft.world.ticks.ProtoChunkTicks<>(), h, f, null);
            assertSame(c.getSection(0), c.getSection(599));
            assertTrue(dev.mc3.server.CanonicalChunkSections.isCanonicalShared(c.getSection(3)));
        }
    }
}

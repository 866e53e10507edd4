// Stand-in for Sodium's net.caffeinemc.mods.sodium.client.render.chunk.RenderSectionManager (not the real class): the
// member dev.mc3's mixin targets, and what the Sodium stand-in's renderer calls: made with the client level, it takes
// rebuild requests, builds the requested sections from the level each frame and processes the build results.
package net.caffeinemc.mods.sodium.client.render.chunk;

import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.caffeinemc.mods.sodium.client.render.chunk.compile.BuilderTaskOutput;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.ChunkBuildOutput;
import net.caffeinemc.mods.sodium.client.render.viewport.Viewport;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

public class RenderSectionManager {
    private final ClientLevel level;
    private final LongLinkedOpenHashSet rebuildQueue = new LongLinkedOpenHashSet();
    private final Map<SectionPos, Map<Object, Object>> meshes = new HashMap<>();
    private final UniformBufferManager uniformBufferManager = new UniformBufferManager();

    public RenderSectionManager(ClientLevel level) {
        this.level = level;
    }

    public ClientLevel level() {
        return this.level;
    }

    public void scheduleRebuild(int sectionX, int sectionY, int sectionZ) {
        this.rebuildQueue.add(SectionPos.asLong(sectionX, sectionY, sectionZ));
    }

    /** One frame: the requested sections whose column is present are built, then their results processed. */
    public void updateChunks(Viewport viewport) {
        ArrayList<BuilderTaskOutput> results = new ArrayList<>();
        var queued = this.rebuildQueue.iterator();
        while (queued.hasNext()) {
            long packed = queued.nextLong();
            SectionPos pos = SectionPos.of(SectionPos.x(packed), SectionPos.y(packed), SectionPos.z(packed));
            LevelChunk chunk = this.level.getChunkSource().getChunkNow(pos.x(), pos.z());
            int index = this.level.getSectionIndexFromSectionY(pos.y());
            if (chunk == null || index < 0 || index >= chunk.getSections().length) {
                continue;
            }
            queued.remove();
            results.add(new ChunkBuildOutput(new RenderSection(pos), build(chunk.getSection(index))));
        }
        if (!results.isEmpty()) {
            this.processChunkBuildResults(results, viewport, this.uniformBufferManager);
        }
    }

    /** The section's mesh: the count of its non-air blocks under one pass; empty when it holds none. */
    private static Map<Object, Object> build(LevelChunkSection section) {
        int blocks = 0;
        for (int y = 0; y < 16; y++) {
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    if (!section.getBlockState(x, y, z).isAir()) {
                        blocks++;
                    }
                }
            }
        }
        Map<Object, Object> built = new HashMap<>();
        if (blocks > 0) {
            built.put("solid", blocks);
        }
        return built;
    }

    /** Takes the finished builds in, replacing each section's meshes; returns how many were applied. */
    public int processChunkBuildResults(ArrayList<BuilderTaskOutput> results, Viewport viewport,
                                        UniformBufferManager uniformBufferManager) {
        for (BuilderTaskOutput result : results) {
            if (result instanceof ChunkBuildOutput build) {
                if (build.meshes.isEmpty()) {
                    this.meshes.remove(build.section.getPosition());
                } else {
                    this.meshes.put(build.section.getPosition(), build.meshes);
                }
            }
        }
        return results.size();
    }
}

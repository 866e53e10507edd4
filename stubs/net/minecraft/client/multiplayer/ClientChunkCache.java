// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientChunkCache (not the real class): only what dev.mc3 calls.
package net.minecraft.client.multiplayer;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.core.SectionPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.lighting.LevelLightEngine;
import org.jetbrains.annotations.Nullable;

/** The client level's columns, as the server sent them, and the client's light engine. */
public class ClientChunkCache extends ChunkSource {
    private final ClientLevel level;
    private final LevelLightEngine lightEngine = new LevelLightEngine();
    private final LongSet nonEmptySections = new LongOpenHashSet();

    public ClientChunkCache(ClientLevel level) {
        this.level = level;
    }

    /** Only received columns exist on the client: nothing is loaded or generated here. */
    @Override
    public @Nullable LevelChunk getChunk(int chunkX, int chunkZ, ChunkStatus status, boolean loadOrGenerate) {
        return this.getChunkNow(chunkX, chunkZ);
    }

    /** Installs a column from its packet data, a new column where none is held: the column reads every section from the buffer. */
    public @Nullable LevelChunk replaceWithPacketData(int chunkX, int chunkZ, FriendlyByteBuf buf,
                                                     Map<Heightmap.Types, long[]> heightmaps, Consumer<?> blockEntities) {
        LevelChunk chunk = this.getChunkNow(chunkX, chunkZ);
        if (chunk == null) {
            chunk = new LevelChunk(this.level, new ChunkPos(chunkX, chunkZ));
        }
        chunk.replaceWithPacketData(buf, heightmaps, blockEntities);
        this.addLoadedChunk(chunk);
        this.lightEngine.setLightEnabled(chunk.getPos(), true);
        return chunk;
    }

    /** Keeps which sections hold blocks, for what renders them. */
    public void onSectionEmptinessChanged(int sectionX, int sectionY, int sectionZ, boolean empty) {
        long packed = SectionPos.asLong(sectionX, sectionY, sectionZ);
        if (empty) {
            this.nonEmptySections.remove(packed);
        } else {
            this.nonEmptySections.add(packed);
        }
    }

    public boolean isSectionNonEmpty(int sectionX, int sectionY, int sectionZ) {
        return this.nonEmptySections.contains(SectionPos.asLong(sectionX, sectionY, sectionZ));
    }

    @Override
    public LevelLightEngine getLightEngine() {
        return this.lightEngine;
    }
}

// Stand-in for Voxy's section ingest (not the real mod): the entry dev.mc3's CompatHooks hands cubes to, a plain store
// of the sections ingested per dimension, and a client entrypoint that reports the store as it changes.
package voxy;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunkSection;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class VoxyIngest implements ClientModInitializer {
    private static final Logger LOGGER = LoggerFactory.getLogger("Voxy");
    private static final int REPORT_TICKS = 100;
    private static final Map<ResourceKey<Level>, Map<Long, Stored>> STORE = new ConcurrentHashMap<>();
    private static int ticks;
    private static int reported = -1;

    /** One ingested section: its block states (x fastest, then z, then y). */
    record Stored(BlockState[] states, int nonAir) {
    }

    /** Takes a 16³ section into the store (its light is not kept); may be called from any thread. */
    public static void ingest(ResourceKey<Level> dimension, int sectionX, int sectionY, int sectionZ,
                              LevelChunkSection section, @Nullable DataLayer skyLight, @Nullable DataLayer blockLight) {
        BlockState[] states = new BlockState[4096];
        int nonAir = 0;
        for (int y = 0; y < 16; y++) {
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    BlockState state = section.getBlockState(x, y, z);
                    states[(y << 8) | (z << 4) | x] = state;
                    if (!state.isAir()) {
                        nonAir++;
                    }
                }
            }
        }
        Stored stored = new Stored(states, nonAir);
        Stored previous = STORE.computeIfAbsent(dimension, key -> new ConcurrentHashMap<>())
                .put(SectionPos.asLong(sectionX, sectionY, sectionZ), stored);
        if (previous != null && !Arrays.equals(previous.states(), states)) {
            LOGGER.info("Voxy: section [{}, {}, {}] of {} updated: {} non-air blocks (was {})", sectionX, sectionY, sectionZ,
                    dimension.identifier(), nonAir, previous.nonAir());
        }
    }

    /** The stored block state at a position, or null when its section was never ingested. */
    public static @Nullable BlockState blockStateAt(ResourceKey<Level> dimension, BlockPos pos) {
        Map<Long, Stored> sections = STORE.get(dimension);
        Stored stored = sections == null ? null : sections.get(SectionPos.asLong(pos.getX() >> 4, pos.getY() >> 4, pos.getZ() >> 4));
        return stored == null ? null : stored.states()[((pos.getY() & 15) << 8) | ((pos.getZ() & 15) << 4) | (pos.getX() & 15)];
    }

    @Override
    public void onInitializeClient() {
        ClientTickEvents.START_CLIENT_TICK.register(client -> {
            if (++ticks % REPORT_TICKS != 0) {
                return;
            }
            int total = STORE.values().stream().mapToInt(Map::size).sum();
            if (total != reported) {
                reported = total;
                STORE.forEach((dimension, sections) -> LOGGER.info("Voxy: {} holds {} sections ({} with blocks)",
                        dimension.identifier(), sections.size(), sections.values().stream().filter(s -> s.nonAir() > 0).count()));
            }
        });
    }
}

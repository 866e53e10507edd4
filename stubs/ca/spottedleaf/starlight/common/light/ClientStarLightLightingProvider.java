// Stand-in for ScalableLux's client light engine, ca.spottedleaf.starlight.common.light.ClientStarLightLightingProvider
// (not the real class): the member dev.mc3's ScalableLuxClientLight looks up, setting a section's light at once.
package ca.spottedleaf.starlight.common.light;

import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.SectionPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.lighting.LevelLightEngine;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientStarLightLightingProvider extends LevelLightEngine {
    private static final Logger LOGGER = LoggerFactory.getLogger("ScalableLux");
    private final AtomicLong updates = new AtomicLong();

    /** Sets (or with null clears) the layer's light of the section at once, not through the queue of a frame. */
    public void scalablelux$clientUpdateLight(LightLayer layer, SectionPos pos, @Nullable DataLayer data, boolean notify) {
        this.queueSectionData(layer, pos, data);
        long count = this.updates.incrementAndGet();
        if (count == 1 || count % 1000 == 0) {
            LOGGER.info("ScalableLux: {} section light layers set through clientUpdateLight (last {} {})", count, layer, pos);
        }
    }

    /** How many section light layers were set through clientUpdateLight. */
    public long updates() {
        return this.updates.get();
    }
}

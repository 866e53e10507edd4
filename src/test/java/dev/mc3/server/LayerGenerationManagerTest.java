/*
 * Tests the deferred band scheduler with a backend whose jobs are futures that the test completes
 * by hand, so each job stays running until told otherwise. With limits (64, 1, 1), the test starts
 * a job for one player's key, marks that key ready while it runs, has a new player demand the same
 * key, and then completes the job. A third player elsewhere then demands a second key, and the
 * next tick must start it, which shows that the finished job gave up its slot.
 */
package dev.mc3.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.mc3.api.cube.CubePos;
import dev.mc3.server.LayerGenerationManager.GenerationResult;
import dev.mc3.server.LayerGenerationManager.LayerGenerationKey;
import dev.mc3.server.LayerGenerationManager.LayerKey;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import net.minecraft.server.level.ServerLevel;

import org.junit.jupiter.api.Test;

/** Deferred band generation with one job at a time. */
class LayerGenerationManagerTest {

    @Test
    void aJobMarkedReadyWhileRunningFreesItsSlotWhenANewDemanderJoinsBeforeItEnds() {
        LayerGenerationManager manager = LayerGenerationManager.forTesting(
                List.of(new LayerKey(0, 255)), new LayerGenerationManager.Limits(64, 1, 1));
        List<LayerGenerationKey> started = new ArrayList<>();
        List<CompletableFuture<GenerationResult>> jobs = new ArrayList<>();
        // Records each started key and returns an incomplete future, so the job ends only when the
        // test completes it.
        manager.installBackend(new LayerGenerationManager.GenerationBackend() {
            @Override
            public CompletionStage<GenerationResult> generate(ServerLevel level, LayerGenerationKey key) {
                started.add(key);
                CompletableFuture<GenerationResult> job = new CompletableFuture<>();
                jobs.add(job);
                return job;
            }
        });
        CubeTrackingView here = CubeTrackingView.of(CubePos.of(0, 0, 0), 0);
        // Takes the first demanded key; radius 0 around cube (0, 0, 0) is expected to demand one.
        LayerGenerationKey first = manager.updatePlayer(UUID.randomUUID(), here.center(), here).iterator().next();
        manager.tickForTesting(1);
        assertEquals(List.of(first), started);

        manager.markReady(null, first, key -> true);
        // A new player joins the same key while its job is still running and the key is already
        // marked ready.
        manager.updatePlayer(UUID.randomUUID(), here.center(), here);
        jobs.get(0).complete(GenerationResult.READY);
        // Cube x 5 is expected to fall in a different layer column, giving a second key.
        CubeTrackingView next = CubeTrackingView.of(CubePos.of(5, 0, 0), 0);
        LayerGenerationKey second = manager.updatePlayer(UUID.randomUUID(), next.center(), next).iterator().next();
        manager.tickForTesting(2);
        assertEquals(List.of(first, second), started, "the finished job's slot is free again");
    }
}

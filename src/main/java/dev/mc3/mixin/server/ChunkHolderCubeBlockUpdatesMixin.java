/*
 * Replaces a chunk holder's vanilla change tracking in cubic levels with a per-cube record, then
 * sends that record out when the holder broadcasts. Block and light changes are intercepted and
 * cancelled, and noted only while the column is ticking. In broadcastChanges the record is drained
 * light first, then blocks, and each cube's payloads go to the players the tracker finds ready for
 * incremental updates. In non-cubic levels nothing is recorded, so all three hooks leave vanilla's
 * path unchanged.
 */
package dev.mc3.mixin.server;

import dev.mc3.api.Cubic;
import dev.mc3.api.cube.CubePos;
import dev.mc3.net.Mc3Networking;
import dev.mc3.net.payload.CubeBlockEntityUpdatePayload;
import dev.mc3.net.payload.CubeBlockUpdatesPayload;
import dev.mc3.net.payload.CubeLightV2Payload;
import dev.mc3.server.CubeBlockEntities;
import dev.mc3.server.CubeData;
import dev.mc3.server.CubeTracker;
import dev.mc3.server.SparseSectionChanges;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.shorts.ShortSet;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.lighting.LevelLightEngine;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * In cubic levels a column's block changes are kept per cube and broadcast as cube block updates
 * (and block-entity updates) to the players whose client already holds the cube; for the others a
 * far copy of the cube is invalidated. A cube whose light changed sends its light to the players
 * whose client holds it.
 */
@Mixin(ChunkHolder.class)
public abstract class ChunkHolderCubeBlockUpdatesMixin {
    @Shadow @Final private ChunkPos pos;
    @Shadow @Final private ServerLevel level;

    @Shadow
    public abstract @Nullable LevelChunk getTickingChunk();

    /**
     * Per-holder change record keyed by section Y; filled by the two intercepting hooks and read
     * out by the broadcast hook through its drain calls.
     */
    @Unique
    private final SparseSectionChanges mc3$cubeChanges = new SparseSectionChanges();

    @Inject(method = "blockChanged(Lnet/minecraft/core/BlockPos;)V", at = @At("HEAD"), cancellable = true)
    private void mc3$noteCubeBlockChange(BlockPos pos, CallbackInfo ci) {
        if (!Cubic.isCubic(this.level)) {
            return;
        }
        // Cancelled in cubic levels even when nothing ends up recorded, so vanilla's own
        // per-section change sets never see these changes.
        ci.cancel();
        // Without a ticking chunk the change is dropped rather than kept for a later broadcast.
        if (this.getTickingChunk() != null) {
            // The key is the section Y of the block (Y 17 gives 1, Y -1 gives -1); the value is
            // the block's position packed within its cube.
            this.mc3$cubeChanges.addBlock(SectionPos.blockToSectionCoord(pos.getY()),
                    CubePos.packLocal(pos.getX(), pos.getY(), pos.getZ()));
        }
    }

    @Inject(method = "sectionLightChanged(Lnet/minecraft/world/level/LightLayer;I)V", at = @At("HEAD"), cancellable = true)
    private void mc3$noteCubeLightChange(LightLayer layer, int sectionY, CallbackInfo ci) {
        if (!Cubic.isCubic(this.level)) {
            return;
        }
        // As with block changes, the vanilla light bookkeeping is skipped entirely in cubic levels
        // and the change is noted only for a ticking column.
        ci.cancel();
        if (this.getTickingChunk() != null) {
            this.mc3$cubeChanges.addLight(layer, sectionY);
        }
    }

    @Inject(method = "broadcastChanges(Lnet/minecraft/world/level/chunk/LevelChunk;)V", at = @At("HEAD"))
    private void mc3$broadcastCubeChanges(LevelChunk chunk, CallbackInfo ci) {
        // Quick exit for holders with nothing recorded, which covers every holder in a non-cubic
        // level.
        if (!this.mc3$cubeChanges.hasChanges()) {
            return;
        }
        // Light is sent before the block check below, so light-only changes still go out.
        this.mc3$broadcastCubeLight();
        if (!this.mc3$cubeChanges.hasBlockChanges()) {
            return;
        }
        Int2ObjectMap<ShortSet> changed = this.mc3$cubeChanges.drainBlocks();
        for (Int2ObjectMap.Entry<ShortSet> entry : changed.int2ObjectEntrySet()) {
            // The column's x and z plus the recorded section Y give the cube.
            CubePos cube = CubePos.of(this.pos.x(), entry.getIntKey(), this.pos.z());
            List<ServerPlayer> ready = new ArrayList<>();
            // Players are sorted per cube: those ready for incremental updates receive the
            // payloads, every other player has any far Voxy copy of the cube invalidated.
            for (ServerPlayer player : this.level.players()) {
                if (CubeTracker.isReadyForIncrementalUpdates(player, this.level, cube)) {
                    ready.add(player);
                } else {
                    CubeTracker.sender(player).invalidateVoxyFar(cube);
                }
            }
            // Payloads are built only when at least one player will receive them.
            if (ready.isEmpty()) {
                continue;
            }
            List<CubeBlockUpdatesPayload.BlockUpdate> updates = new ArrayList<>(entry.getValue().size());
            List<CubeBlockEntityUpdatePayload> blockEntities = new ArrayList<>();
            for (short packedLocal : entry.getValue()) {
                BlockPos blockPos = CubeBlockEntities.blockPosition(cube, packedLocal);
                // The state is read from the level at broadcast time, so several changes to one
                // cell since the last broadcast, recorded once in the set, send only the latest
                // state.
                BlockState state = this.level.getBlockState(blockPos);
                updates.add(new CubeBlockUpdatesPayload.BlockUpdate(packedLocal, Block.getId(state)));
                // The block entity is looked up only for states that carry one; a null result adds
                // no block-entity update.
                BlockEntity blockEntity = state.hasBlockEntity() ? this.level.getBlockEntity(blockPos) : null;
                if (blockEntity != null) {
                    blockEntities.add(new CubeBlockEntityUpdatePayload(cube, packedLocal,
                            CubeBlockEntities.typeId(blockEntity),
                            CubeBlockEntities.updateTag(blockEntity, this.level.registryAccess())));
                }
            }
            // One block payload per cube is shared by every ready player, and each player's
            // block-entity updates are sent after it.
            CubeBlockUpdatesPayload blocks = new CubeBlockUpdatesPayload(cube, updates);
            for (ServerPlayer player : ready) {
                Mc3Networking.sendCubeBlockUpdates(player, blocks);
                for (CubeBlockEntityUpdatePayload blockEntity : blockEntities) {
                    Mc3Networking.sendCubeBlockEntityUpdate(player, blockEntity);
                }
            }
        }
    }

    /** Each cube whose light changed goes, with the engine's sky and block layers, to the players whose client holds it. */
    @Unique
    private void mc3$broadcastCubeLight() {
        // Each drained section is sent with both sky and block layers as they stand now, even when
        // only one layer was recorded as changed.
        LevelLightEngine lightEngine = this.level.getChunkSource().getLightEngine();
        for (int sectionY : this.mc3$cubeChanges.drainLightSections()) {
            CubePos cube = CubePos.of(this.pos.x(), sectionY, this.pos.z());
            SectionPos section = SectionPos.of(this.pos, sectionY);
            CubeLightV2Payload light = new CubeLightV2Payload(cube,
                    CubeData.layerData(lightEngine, LightLayer.SKY, section),
                    CubeData.layerData(lightEngine, LightLayer.BLOCK, section));
            for (ServerPlayer player : this.level.players()) {
                // Players not ready for the cube get no light payload, and unlike block changes no
                // far copy is invalidated for them.
                if (CubeTracker.isReadyForIncrementalUpdates(player, this.level, cube)) {
                    Mc3Networking.sendCubeLight(player, light);
                }
            }
        }
    }
}

/*
 * Mixin state on each SerializableChunkData snapshot carries decisions from copyOf to write, and
 * from parse to read. At the head of copyOf it opens the stub plan and column-light scope. During
 * copyOf it skips section copies and light layers. At copyOf's return it records stub-covered or
 * windowed section Ys and elided slots in the unique fields of the returned instance. Write uses
 * those fields to patch the tag and add markers; parse reads the markers back into the same
 * fields, and read installs placeholders and restores elided sections from them.
 */
package dev.mc3.mixin.worldgen;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.serialization.Codec;

import dev.mc3.Mc3Config;
import dev.mc3.api.Cubic;
import dev.mc3.server.AirBlockStateEncoding;
import dev.mc3.server.CanonicalChunkSections;
import dev.mc3.server.ColumnSaveLight;
import dev.mc3.server.ElidedColumnSections;
import dev.mc3.server.ExactSectionYs;
import dev.mc3.server.GenerationOnlyColumns;
import dev.mc3.server.LevelCubeRepository;
import dev.mc3.server.StubCoveredColumns;
import dev.mc3.server.StubSaveBarrierAccess;
import dev.mc3.server.WindowedColumnSections;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.storage.RegionStorageInfo;
import net.minecraft.world.level.chunk.storage.SerializableChunkData;
import net.minecraft.world.level.lighting.LayerLightEventListener;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * {@link SerializableChunkData} hooks for cubic levels, as two concerns:
 *
 * <ul>
 *   <li><b>Windowed sections.</b> {@code copyOf} records the column's
 *       windowed (or stub-covered) section Ys, {@code write} patches the
 *       serialised sections and writes the windowed marker, and
 *       {@code parse}/{@code read} read the marker back and install
 *       placeholders for the marked slots.</li>
 *   <li><b>Canonical-air elision.</b> Canonical shared all-air sections with
 *       a uniform registered biome and no light skip their per-section
 *       {@code copy()}; the elided slots are recorded in a marker on write and
 *       restored on read.</li>
 * </ul>
 */
@Mixin(SerializableChunkData.class)
public abstract class SerializableChunkDataWindowedSectionsMixin implements StubSaveBarrierAccess {

    /** Level and windowed section Ys recorded by {@code copyOf} or {@code parse}; null for ordinary columns. */
    @Unique
    private ServerLevel mc3$windowedLevel;
    /**
     * Section Ys that write and read treat as windowed: from the stub scan or the windowed scan in
     * copyOf, or from the NBT marker in parse. Null or empty leaves write and read untouched.
     * Parse never sets mc3$windowedLevel, so on a parsed instance the level stays null.
     */
    @Unique
    private int[] mc3$windowedSectionYs;

    /** Elided slots to record in the marker; null for columns with no elidable slots. */
    @Unique
    private List<ElidedColumnSections.ElidedSection> mc3$elidedSections;

    /** Set when {@code copyOf} saved a stub-covered column. */
    @Unique
    private boolean mc3$stubCoveredColumn;

    /** The loaded NBT carries the stub marker. */
    @Unique
    private boolean mc3$stubMarkedOnLoad;

    /** In-flight content-cube saves captured while the section content is still live. */
    @Unique
    private List<CompletableFuture<Void>> mc3$stubCubeSaves;

    /**
     * Write barrier for stub-covered columns: completes once the covered
     * cubes' saves are done and the coverage has been verified. Non-stub
     * columns: null.
     */
    @Override
    @Unique
    public CompletableFuture<Void> mc3$stubSaveBarrier() {
        // Only the stub branch of copyOf sets this flag, so parsed instances and ordinary columns
        // always get null here.
        if (!mc3$stubCoveredColumn) {
            return null;
        }
        // The cast goes through Object because the mixin class is not statically a
        // SerializableChunkData subtype.
        SerializableChunkData self = (SerializableChunkData) (Object) this;
        ServerLevel level = mc3$windowedLevel;
        // The cube-save futures are awaited first, with an empty list when copyOf scheduled no
        // flush work, and verification runs only after that stage completes. Both stages get a
        // callback that re-marks the loaded chunk unsaved through mc3$remarkUnsaved.
        return StubCoveredColumns.cubeSaveBarrier(
                        mc3$stubCubeSaves == null ? List.of() : mc3$stubCubeSaves,
                        self.chunkPos(), () -> mc3$remarkUnsaved(level, self.chunkPos()))
                .thenRun(() -> StubCoveredColumns.verifyCovered(self.chunkPos(), mc3$windowedSectionYs,
                        level == null ? null : StubCoveredColumns.coverageAuthorityFor(level),
                        () -> mc3$remarkUnsaved(level, self.chunkPos())));
    }

    /**
     * Opens the stub-covered plan and the column-light scope for this
     * {@code copyOf}; both are closed again in
     * {@link #mc3$recordWindowedSections}.
     */
    @Inject(method = "copyOf", at = @At("HEAD"))
    private static void mc3$beginStubPlan(ServerLevel level, ChunkAccess chunk,
            CallbackInfoReturnable<SerializableChunkData> cir) {
        // These two begin calls pair with finishPlan and ColumnSaveLight.end in the RETURN
        // injector mc3$recordWindowedSections, which runs after every section copy and light
        // lookup of this copyOf.
        StubCoveredColumns.beginPlan(level, chunk);
        ColumnSaveLight.begin(level, chunk);
    }

    @Inject(method = "copyOf", at = @At("RETURN"))
    private static void mc3$recordWindowedSections(ServerLevel level, ChunkAccess chunk,
            CallbackInfoReturnable<SerializableChunkData> cir) {
        // Both scopes are closed before any config or level check, so the early returns below
        // cannot leave them open on non-cubic or short levels.
        StubCoveredColumns.StubScan stubScan = StubCoveredColumns.finishPlan(chunk);
        ColumnSaveLight.end();
        // Only cubic levels window sections.
        if (!Mc3Config.get().windowedColumnSections || !Cubic.isCubic(level)) {
            return;
        }
        // Only tall-level columns carry windowed sections.
        if (!CanonicalChunkSections.isTallLevel(chunk)) {
            return;
        }
        // Cast of the returned snapshot so the unique fields can be set on that instance rather
        // than on any other.
        SerializableChunkDataWindowedSectionsMixin self =
                (SerializableChunkDataWindowedSectionsMixin) (Object) cir.getReturnValue();
        // Stub-covered column: use the stub scan's section Ys instead of the
        // windowed scan.
        if (stubScan != null) {
            SerializableChunkData data = cir.getReturnValue();
            // The covered slots' entries in the snapshot's section data are handed to
            // replaceCoveredSections together with the scan's Ys. Those slots were passed back
            // uncopied by mc3$skipCopyForElidableSlot.
            StubCoveredColumns.replaceCoveredSections(
                    data.containerFactory(), data.sectionData(), stubScan.sectionYs());
            // Schedule the covered cubes' saves while the section content is
            // still live.
            if (stubScan.hasFlushWork()) {
                LevelCubeRepository repository = LevelCubeRepository.getIfPresentOrNull(level);
                // A stub scan with flush work and no cube repository is a hard failure here rather
                // than a silent fallback to a full column save.
                if (repository == null) {
                    throw new IllegalStateException("Stub-covered column save of "
                            + chunk.getPos() + " cannot flush its content cubes: the"
                            + " level has no cube repository");
                }
                // The futures are kept on the snapshot so mc3$stubSaveBarrier and write can wait
                // on them later.
                self.mc3$stubCubeSaves = StubCoveredColumns.scheduleCubeSaves(repository, stubScan);
            }
            self.mc3$stubCoveredColumn = true;
            self.mc3$windowedLevel = level;
            // Returning here means the windowed scan below never overrides the stub scan's Ys for
            // the same column.
            self.mc3$windowedSectionYs = stubScan.sectionYs();
            return;
        }
        int[] windowedYs = WindowedColumnSections.columnWindowedSectionYs(chunk);
        if (windowedYs.length == 0) {
            return; // No windowed sections: full column data saved.
        }
        // Fields are set only for a non-empty result, so for a column with nothing windowed,
        // write's patch step sees null and returns at once.
        self.mc3$windowedLevel = level;
        self.mc3$windowedSectionYs = windowedYs;
    }

    /**
     * Skips the section copy for stub-covered slots and for elidable
     * canonical-air slots (canonical shared, all air, no light, uniform
     * registered biome); every other section is copied as usual.
     */
    @Redirect(
            method = "copyOf",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/chunk/LevelChunkSection;copy()Lnet/minecraft/world/level/chunk/LevelChunkSection;"))
    private static LevelChunkSection mc3$skipCopyForElidableSlot(LevelChunkSection live, ServerLevel level, ChunkAccess chunk,
                                                                 @Nullable @Local(ordinal = 2) DataLayer blockLight,
                                                                 @Nullable @Local(ordinal = 3) DataLayer skyLight) {
        // Covered slots skip the copy and the live section is returned as is, since the stub path
        // replaces those entries afterwards.
        if (StubCoveredColumns.isCoveredSlot(chunk, live)) {
            return live;
        }
        // Block and sky light locals must both be null, meaning the copy found no stored light for
        // this section. For example, a shared all-air section that carries a sky-light layer is
        // still copied normally.
        if (blockLight == null && skyLight == null
                && Mc3Config.get().elideCanonicalAirSections
                && Cubic.isCubic(level)
                && CanonicalChunkSections.isCanonicalShared(live)
                && live.hasOnlyAir()) {
            Holder<Biome> biome = CanonicalChunkSections.uniformBiome(live);
            // The biome must also be uniform and carry a registry key. The marker is restored on
            // read through mc3$biomeResolver, which throws for any name it cannot resolve in the
            // biome registry.
            if (biome != null && biome.unwrapKey().isPresent()) {
                return live;
            }
        }
        // Every section that fails any of the checks above is copied, as in the unmodified method.
        return live.copy();
    }

    /**
     * Returns no light data for sections whose light
     * {@link ColumnSaveLight#skipsLight} says the column save skips.
     */
    @WrapOperation(method = "copyOf", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/lighting/LayerLightEventListener;getDataLayerData(Lnet/minecraft/core/SectionPos;)Lnet/minecraft/world/level/chunk/DataLayer;"))
    private static @Nullable DataLayer mc3$skipCubeOwnedLight(LayerLightEventListener listener, SectionPos pos,
                                                              Operation<DataLayer> original,
                                                              ServerLevel level, ChunkAccess chunk) {
        // Returning null makes copyOf treat the section as having no light layer of this kind.
        // That null is also what lets mc3$skipCopyForElidableSlot consider the section for
        // elision.
        if (ColumnSaveLight.skipsLight(chunk, pos)) {
            return null;
        }
        return original.call(listener, pos);
    }

    /**
     * Runs on copyOf's return, independently of the windowed and stub recording. The field is set
     * only for a non-empty result, so write's marker step stays off for columns with nothing
     * elided.
     */
    @Inject(method = "copyOf", at = @At("RETURN"))
    private static void mc3$elideCanonicalAirSections(ServerLevel level, ChunkAccess chunk,
                                                      CallbackInfoReturnable<SerializableChunkData> cir) {
        // Only cubic levels elide sections.
        if (!Mc3Config.get().elideCanonicalAirSections || !Cubic.isCubic(level)) {
            return;
        }
        SerializableChunkData data = cir.getReturnValue();
        List<ElidedColumnSections.ElidedSection> elided =
                ElidedColumnSections.elideFromSectionData(chunk, data.sectionData());
        if (!elided.isEmpty()) {
            ((SerializableChunkDataWindowedSectionsMixin) (Object) data).mc3$elidedSections = elided;
        }
    }

    /** Writes the section's exact Y next to the byte-sized {@code "Y"} entry. */
    @Redirect(method = "write", at = @At(value = "INVOKE", target = "Lnet/minecraft/nbt/CompoundTag;putByte(Ljava/lang/String;B)V"))
    private void mc3$writeExactSectionY(CompoundTag tag, String key, byte y,
                                        @Local SerializableChunkData.SectionData section) {
        // The vanilla byte entry is always written first; the exact Y is added only for the "Y"
        // key, because write uses putByte for other keys too. A byte cannot hold a tall level's Y:
        // section Y 200 cast to byte becomes -56, hence the extra marker.
        tag.putByte(key, y);
        if ("Y".equals(key)) {
            ExactSectionYs.writeExactMarker(tag, section.y());
        }
    }

    @WrapOperation(method = "write", at = @At(value = "INVOKE", target = "Lnet/minecraft/nbt/CompoundTag;store(Ljava/lang/String;Lcom/mojang/serialization/Codec;Ljava/lang/Object;)V"))
    private void mc3$fastEncodeAirBlockStates(CompoundTag tag, String key, Codec<?> codec, Object value,
                                              Operation<Void> original) {
        // Locking on the encoded object keeps two concurrent writes that encode the same shared
        // container from running the cache lookup and capture on it at the same time.
        synchronized (value) {
            mc3$encodeOne(tag, key, codec, value, original);
        }
    }

    /**
     * Reuses a cached encoding for single-value and pure-air containers,
     * encoding and capturing it on a cache miss; anything else is encoded
     * normally.
     */
    @Unique
    private static void mc3$encodeOne(CompoundTag tag, String key, Codec<?> codec, Object value,
                                      Operation<Void> original) {
        // A non-null single value selects the single-value cache. On a miss, the normal encode
        // runs first and its output is captured from the tag afterwards, so capture must follow
        // original.call.
        Object single = AirBlockStateEncoding.singleValue(key, value);
        if (single != null) {
            if (AirBlockStateEncoding.putSingleCached(tag, key, single)) {
                return;
            }
            original.call(tag, key, codec, value);
            AirBlockStateEncoding.captureSingle(tag, key, single);
            return;
        }
        // Pure-air containers use a cache keyed by the tag key alone, with the same miss order:
        // encode, then capture.
        if (AirBlockStateEncoding.isPureAir(key, value)) {
            if (AirBlockStateEncoding.putCached(tag, key)) {
                return;
            }
            original.call(tag, key, codec, value);
            AirBlockStateEncoding.capture(tag, key);
            return;
        }
        original.call(tag, key, codec, value);
    }

    @Inject(method = "write", at = @At("HEAD"))
    private void mc3$detachSharedSections(CallbackInfoReturnable<CompoundTag> cir) {
        // Runs at the head of write, before any section of the snapshot's section data is encoded.
        CanonicalChunkSections.detachSharedSnapshotSections(((SerializableChunkData) (Object) this).sectionData());
    }

    @Inject(method = "write", at = @At("RETURN"))
    private void mc3$patchWindowedSections(CallbackInfoReturnable<CompoundTag> cir) {
        // Columns with no recorded Ys, including parsed ones with no marker, get no patch and no
        // marker.
        if (mc3$windowedSectionYs == null || mc3$windowedSectionYs.length == 0) {
            return;
        }
        SerializableChunkData self = (SerializableChunkData) (Object) this;
        CompoundTag tag = cir.getReturnValue();
        ServerLevel level = mc3$windowedLevel;
        // The cube-save check and the coverage check both come before the markers, so the windowed
        // and stub markers are written only after both calls return.
        if (mc3$stubCoveredColumn) {
            // Stub-covered: the cube saves must be complete and the coverage
            // verified before the stub marker is written.
            StubCoveredColumns.requireCubeSavesComplete(
                    mc3$stubCubeSaves == null ? List.of() : mc3$stubCubeSaves,
                    self.chunkPos(), () -> mc3$remarkUnsaved(level, self.chunkPos()));
            StubCoveredColumns.verifyCovered(self.chunkPos(), mc3$windowedSectionYs,
                    level == null ? null : StubCoveredColumns.coverageAuthorityFor(level),
                    () -> mc3$remarkUnsaved(level, self.chunkPos()));
            // The stub column's tag gets the windowed marker with the stub Ys plus the stub
            // marker. Parse reads both back into mc3$windowedSectionYs and mc3$stubMarkedOnLoad.
            WindowedColumnSections.writeWindowedMarker(tag, mc3$windowedSectionYs);
            StubCoveredColumns.writeStubMarker(tag);
            return;
        }
        // For windowed columns the serialised sections are patched before the marker is written.
        // The authority is null when the level is null, which is the case on a snapshot that came
        // from parse instead of copyOf.
        WindowedColumnSections.patchSerializedSections(self.containerFactory(), self.chunkPos(),
                mc3$windowedSectionYs, tag, level == null ? null : WindowedColumnSections.authorityFor(level),
                () -> mc3$remarkUnsaved(level, self.chunkPos()));
        WindowedColumnSections.writeWindowedMarker(tag, mc3$windowedSectionYs);
    }

    @Inject(method = "write", at = @At("RETURN"))
    private void mc3$writeElidedMarker(CallbackInfoReturnable<CompoundTag> cir) {
        // Written by a separate RETURN injector, so the elided marker is added whether or not the
        // column also has windowed or stub sections.
        if (mc3$elidedSections != null && !mc3$elidedSections.isEmpty()) {
            ElidedColumnSections.writeElidedMarker(cir.getReturnValue(), mc3$elidedSections);
        }
    }

    /** Marks the loaded chunk at {@code pos} unsaved again, on the server thread. */
    @Unique
    private static void mc3$remarkUnsaved(ServerLevel level, ChunkPos pos) {
        // A null level, as on parsed snapshots, turns the callbacks passed by the barrier and
        // write into no-ops.
        if (level == null) {
            return;
        }
        // Posted to the server executor so the chunk lookup and markUnsaved run on the server
        // thread, whichever thread invokes the callback.
        level.getServer().execute(() -> {
            // getChunkNow returns only a chunk that is already loaded; an unloaded column is left
            // alone, since nothing is then cached that needs re-saving.
            LevelChunk chunk = level.getChunkSource().getChunkNow(pos.x(), pos.z());
            if (chunk != null) {
                chunk.markUnsaved();
            }
        });
    }

    @Inject(method = "parse", at = @At("HEAD"))
    private static void mc3$stripWindowedBlockEntities(LevelHeightAccessor levelHeight,
                                                       PalettedContainerFactory containerFactory, CompoundTag chunkData,
                                                       CallbackInfoReturnable<SerializableChunkData> cir) {
        // Parse has no level, so only the config flag gates this step. The strip edits the raw NBT
        // before parse reads its block entities.
        if (!Mc3Config.get().windowedColumnSections) {
            return;
        }
        int[] windowedYs = WindowedColumnSections.readWindowedMarker(chunkData);
        if (windowedYs.length == 0) {
            return;
        }
        WindowedColumnSections.stripBlockEntitiesInWindowedSections(chunkData, windowedYs);
    }

    /** Loads no block entity inside a windowed slot. */
    @WrapOperation(method = "lambda$postLoadChunk$0", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/block/entity/BlockEntity;loadStatic(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/nbt/CompoundTag;Lnet/minecraft/core/HolderLookup$Provider;)Lnet/minecraft/world/level/block/entity/BlockEntity;"))
    private static BlockEntity mc3$skipBlockEntityInWindowedSlot(BlockPos pos, BlockState state, CompoundTag tag,
                                                                 HolderLookup.Provider registries,
                                                                 Operation<BlockEntity> original,
                                                                 List<?> entities, ServerLevel level,
                                                                 List<?> blockEntities, LevelChunk chunk) {
        // Block entities whose position lies in a windowed slot of the chunk are dropped by
        // returning null instead of loading them. Every other block entity loads normally.
        if (WindowedColumnSections.isWindowedSlot(chunk, pos)) {
            return null;
        }
        return original.call(pos, state, tag, registries);
    }

    /**
     * The marker is read again here because the HEAD injector had no instance to store it on.
     * Unlike the HEAD step there is no config check; read applies that check before using the Ys.
     */
    @Inject(method = "parse", at = @At("RETURN"))
    private static void mc3$parseWindowedSections(LevelHeightAccessor levelHeight,
                                                  PalettedContainerFactory containerFactory, CompoundTag chunkData,
                                                  CallbackInfoReturnable<SerializableChunkData> cir) {
        SerializableChunkData parsed = cir.getReturnValue();
        if (parsed == null) {
            return;
        }
        int[] windowedYs = WindowedColumnSections.readWindowedMarker(chunkData);
        if (windowedYs.length == 0) {
            return;
        }
        SerializableChunkDataWindowedSectionsMixin self =
                (SerializableChunkDataWindowedSectionsMixin) (Object) parsed;
        self.mc3$windowedSectionYs = windowedYs;
        // The stub marker is read only when a windowed marker is present, matching write, which
        // emits the stub marker only together with the windowed one.
        self.mc3$stubMarkedOnLoad = StubCoveredColumns.readStubMarker(chunkData);
    }

    @Inject(method = "parse", at = @At("RETURN"))
    private static void mc3$parseElidedSections(LevelHeightAccessor levelHeight,
                                                PalettedContainerFactory containerFactory, CompoundTag chunkData,
                                                CallbackInfoReturnable<SerializableChunkData> cir) {
        SerializableChunkData parsed = cir.getReturnValue();
        if (parsed == null) {
            return;
        }
        // Restoration of a recorded marker does not depend on the elideCanonicalAirSections flag,
        // neither here nor in read. Columns saved with elision still load after the flag is turned
        // off.
        List<ElidedColumnSections.ElidedSection> elided = ElidedColumnSections.readElidedMarker(chunkData);
        if (!elided.isEmpty()) {
            ((SerializableChunkDataWindowedSectionsMixin) (Object) parsed).mc3$elidedSections = elided;
        }
    }

    @Inject(method = "parse", at = @At("RETURN"))
    private static void mc3$repairExactSectionYs(LevelHeightAccessor levelHeight,
                                                 PalettedContainerFactory containerFactory, CompoundTag chunkData,
                                                 CallbackInfoReturnable<SerializableChunkData> cir) {
        SerializableChunkData parsed = cir.getReturnValue();
        if (parsed == null) {
            return;
        }
        // Uses the exact-Y markers written by mc3$writeExactSectionY to correct section Ys that
        // the byte-sized entries could not hold.
        ExactSectionYs.repairParsedSectionYs(levelHeight, chunkData, parsed.sectionData());
    }

    @Inject(method = "read", at = @At("RETURN"))
    private void mc3$installMarkedSections(ServerLevel level, PoiManager poiManager, RegionStorageInfo regionInfo,
                                          ChunkPos pos, CallbackInfoReturnable<ProtoChunk> cir) {
        // A null chunk from read means nothing was built, so no marker is applied.
        ProtoChunk chunk = cir.getReturnValue();
        if (chunk == null) {
            return;
        }
        if (Cubic.isCubic(level)) {
            // Noted for every cubic load, before the early returns below.
            GenerationOnlyColumns.noteRegionLoaded(level, pos);
        }
        if (mc3$elidedSections != null && !mc3$elidedSections.isEmpty()) {
            // Elided slots are restored before the windowed config check, so they come back even
            // when windowed sections are disabled.
            ElidedColumnSections.restoreElidedSections(chunk, mc3$elidedSections, level.palettedContainerFactory(),
                    ElidedColumnSections.memoising(mc3$biomeResolver(level)));
        }
        if (!Mc3Config.get().windowedColumnSections) {
            return;
        }
        if (mc3$windowedSectionYs == null || mc3$windowedSectionYs.length == 0) {
            return;
        }
        // Placeholders go into the slots whose Ys were recorded by parse from the windowed marker.
        WindowedColumnSections.installMarkedPlaceholders(chunk, mc3$windowedSectionYs,
                level.palettedContainerFactory());
        // Stub adoption needs both the loaded stub marker and a cubic level. A missing cube
        // repository here is skipped silently, unlike the save path in copyOf, which throws.
        if (mc3$stubMarkedOnLoad && Cubic.isCubic(level)) {
            LevelCubeRepository repository = LevelCubeRepository.getIfPresentOrNull(level);
            if (repository != null) {
                repository.adoptStubbedRegenerable(pos, mc3$windowedSectionYs);
            }
        }
    }

    /** Resolves an elided-section biome name; unknown names fail. */
    @Unique
    private static Function<String, Holder<Biome>> mc3$biomeResolver(ServerLevel level) {
        // lookupOrThrow resolves the biome registry once per call, and the returned function
        // reuses it for every name.
        HolderLookup.RegistryLookup<Biome> biomes = level.registryAccess().lookupOrThrow(Registries.BIOME);
        return name -> {
            // A malformed name makes tryParse return null; a well-formed but unregistered name
            // gives an empty lookup. Both cases end in the exception below.
            Identifier id = Identifier.tryParse(name);
            Holder<Biome> holder = id == null ? null
                    : biomes.get(ResourceKey.create(Registries.BIOME, id)).orElse(null);
            if (holder == null) {
                throw new IllegalStateException("Elided-section marker references unknown biome '" + name + "'");
            }
            return holder;
        };
    }

    /** Constructs the loaded chunk inside a load-construction scope on cubic levels, then canonicalises it. */
    @WrapMethod(method = "read(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/entity/ai/village/poi/PoiManager;Lnet/minecraft/world/level/chunk/storage/RegionStorageInfo;Lnet/minecraft/world/level/ChunkPos;)Lnet/minecraft/world/level/chunk/ProtoChunk;")
    private ProtoChunk mc3$scopedInitialLoadConstruction(ServerLevel level, PoiManager poiManager,
                                                         RegionStorageInfo regionInfo, ChunkPos pos,
                                                         Operation<ProtoChunk> original) {
        // Non-cubic levels run read unchanged, with no scope and no canonicalisation.
        if (!Cubic.isCubic(level)) {
            return original.call(level, poiManager, regionInfo, pos);
        }
        ProtoChunk loaded;
        // Try-with-resources closes the construction scope even if read throws; canonicalise runs
        // only after the scope is closed and only when read returned normally.
        try (CanonicalChunkSections.LoadConstructionScope ignored = CanonicalChunkSections.beginLoadConstruction()) {
            loaded = original.call(level, poiManager, regionInfo, pos);
        }
        CanonicalChunkSections.canonicalise(loaded);
        return loaded;
    }
}

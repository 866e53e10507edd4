// Stand-in for Minecraft's net.minecraft.server.level.ServerLevel (not the real class): only what dev.mc3 calls.
package net.minecraft.server.level;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.debug.LevelDebugSynchronizers;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.ticks.ScheduledTick;

/**
 * A server-side dimension: its columns are kept by its {@link ServerChunkCache} (and that cache's
 * {@link ChunkMap}), its players in a plain list, its rules in {@link GameRules}.
 */
public class ServerLevel extends Level implements WorldGenLevel {
    private final MinecraftServer server;
    private final long seed;
    private final ServerChunkCache chunkSource;
    private final StructureManager structureManager;
    private final GameRules gameRules;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final LevelDebugSynchronizers debugSynchronizers = new LevelDebugSynchronizers();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, DimensionType dimensionType,
                       ChunkGenerator generator, long seed, GameRules gameRules) {
        super(dimension, server.registryAccess(), dimensionType, false, BiomeManager.obfuscateSeed(seed));
        this.server = server;
        this.seed = seed;
        this.gameRules = gameRules;
        this.structureManager = new StructureManager(this, server.getWorldGenSettings().options(), null);
        Path storageFolder = DimensionType.getStorageFolder(dimension, server.getWorldPath(LevelResource.ROOT));
        this.chunkSource = new ServerChunkCache(this, storageFolder, generator, server.getPlayerList().getViewDistance());
    }

    @Override
    public MinecraftServer getServer() {
        return this.server;
    }

    @Override
    public ServerChunkCache getChunkSource() {
        return this.chunkSource;
    }

    @Override
    public List<ServerPlayer> players() {
        return Collections.unmodifiableList(this.players);
    }

    @Override
    public long getSeed() {
        return this.seed;
    }

    @Override
    public ServerLevel getLevel() {
        return this;
    }

    public StructureManager structureManager() {
        return this.structureManager;
    }

    public PoiManager getPoiManager() {
        return this.chunkSource.getPoiManager();
    }

    public LevelDebugSynchronizers debugSynchronizers() {
        return this.debugSynchronizers;
    }

    public GameRules getGameRules() {
        return this.gameRules;
    }

    public int getBrightness(LightLayer layer, BlockPos pos) {
        return this.getLightEngine().getLayerListener(layer).getLightValue(pos);
    }

    /**
     * One level tick: time advances, then tickets, column loading, block-change broadcasts and
     * spawning, then the due scheduled block and fluid ticks of ticking columns, then block entities.
     */
    public void tick(BooleanSupplier haveTime) {
        this.tickTime();
        this.chunkSource.tick(haveTime, true);
        long gameTime = this.getGameTime();
        for (LevelChunk chunk : this.chunkSource.tickingChunks()) {
            for (ScheduledTick<Block> tick : chunk.getBlockTicks().drainDue(gameTime)) {
                this.tickBlock(tick.pos(), tick.type());
            }
            for (ScheduledTick<Fluid> tick : chunk.getFluidTicks().drainDue(gameTime)) {
                this.tickFluid(tick.pos(), tick.type());
            }
        }
        this.tickBlockEntities();
        ServerTickEvents.END_LEVEL_TICK.invoker().onEndTick(this);
    }

    /** Runs one due scheduled block tick. Stand-in: its blocks have no scheduled-tick behaviour. */
    private void tickBlock(BlockPos pos, Block block) {
    }

    /** Runs one due scheduled fluid tick. Stand-in: its fluids have no scheduled-tick behaviour. */
    private void tickFluid(BlockPos pos, Fluid fluid) {
    }

    /** A player enters this level: it is listed and its view starts loading. */
    public void addNewPlayer(ServerPlayer player) {
        this.players.add(player);
        this.addFreshEntity(player);
        this.chunkSource.chunkMap.addPlayer(player);
    }

    /** A player leaves this level. */
    public void removePlayerImmediately(ServerPlayer player) {
        this.chunkSource.chunkMap.removePlayer(player);
        this.players.remove(player);
        this.removeEntity(player);
    }

    @Override
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, @Block.UpdateFlags int flags) {
        this.chunkSource.blockChanged(pos);
    }

    /** Saves the level's columns; with flush, waits until they are on disk. */
    public void save(boolean flush, boolean force) {
        this.chunkSource.save(flush);
    }

    @Override
    public void close() {
        this.chunkSource.close();
    }
}

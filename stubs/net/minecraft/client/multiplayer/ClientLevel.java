// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientLevel (not the real class): only what dev.mc3 calls.
package net.minecraft.client.multiplayer;

import it.unimi.dsi.fastutil.objects.Object2ObjectArrayMap;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.color.block.BlockTintCache;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ColorResolver;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.DimensionType;

/**
 * The client's copy of the level it plays in: the columns the server sent, its players, light
 * updates waiting for the next frame, and biome tint caches.
 */
public class ClientLevel extends Level {
    private final ClientChunkCache chunkSource;
    private final List<Player> players = new ArrayList<>();
    private final Deque<Runnable> lightUpdateQueue = new ArrayDeque<>();
    private final Object2ObjectArrayMap<ColorResolver, BlockTintCache> tintCaches = new Object2ObjectArrayMap<>();

    public ClientLevel(ClientPacketListener connection, ResourceKey<Level> dimension, RegistryAccess registryAccess,
                       DimensionType dimensionType, long biomeZoomSeed) {
        super(dimension, registryAccess, dimensionType, true, biomeZoomSeed);
        this.chunkSource = new ClientChunkCache(this);
    }

    @Override
    public ClientChunkCache getChunkSource() {
        return this.chunkSource;
    }

    @Override
    public List<Player> players() {
        return Collections.unmodifiableList(this.players);
    }

    /** An entity the server sent joins the level; players are also listed as players. */
    @Override
    public boolean addFreshEntity(Entity entity) {
        if (entity instanceof Player player) {
            this.players.add(player);
        }
        return super.addFreshEntity(entity);
    }

    @Override
    public void removeEntity(Entity entity) {
        this.players.remove(entity);
        super.removeEntity(entity);
    }

    /** One client tick: the level's clock advances. */
    public void tick() {
        this.tickTime();
    }

    /** Queues a light task for the next frame. */
    public void queueLightUpdate(Runnable task) {
        this.lightUpdateQueue.add(task);
    }

    /** Once per frame: runs the light tasks queued before this frame; those they queue wait for the next one. */
    public void pollLightUpdates() {
        int queued = this.lightUpdateQueue.size();
        for (int i = 0; i < queued; i++) {
            Runnable task = this.lightUpdateQueue.poll();
            if (task == null) {
                break;
            }
            task.run();
        }
    }

    public boolean isLightUpdateQueueEmpty() {
        return this.lightUpdateQueue.isEmpty();
    }

    /** A block the server confirmed; a column the client does not hold takes no block. */
    public void setServerVerifiedBlockState(BlockPos pos, BlockState state, @Block.UpdateFlags int flags) {
        if (this.hasChunk(pos.getX() >> 4, pos.getZ() >> 4)) {
            this.setBlock(pos, state, flags, 512);
        }
    }

    /** A changed block marks its section for rebuilding. */
    @Override
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, @Block.UpdateFlags int flags) {
        Minecraft.getInstance().levelExtractor.setSectionDirty(pos.getX() >> 4, pos.getY() >> 4, pos.getZ() >> 4);
    }

    /** The biome tint at the position for the resolver, cached per column. */
    public int getBlockTint(BlockPos pos, ColorResolver resolver) {
        BlockTintCache cache = this.tintCaches.computeIfAbsent(resolver,
                key -> new BlockTintCache(at -> resolver.getColor(this.getBiome(at).value(), at.getX(), at.getZ())));
        return cache.getColor(pos);
    }
}

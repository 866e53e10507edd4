// Stand-in for Minecraft's net.minecraft.world.level.LevelAccessor (not the real class): only what dev.mc3 calls.
package net.minecraft.world.level;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.ticks.LevelTickAccess;
import net.minecraft.world.ticks.ScheduledTick;
import net.minecraft.world.ticks.TickPriority;

import org.jspecify.annotations.Nullable;

/** A level whose blocks, entities, ticks and events can be changed. */
public interface LevelAccessor extends LevelReader {
    @Nullable MinecraftServer getServer();

    DifficultyInstance getCurrentDifficultyAt(BlockPos pos);

    LevelData getLevelData();

    ChunkSource getChunkSource();

    RandomSource getRandom();

    boolean setBlock(BlockPos pos, BlockState state, @Block.UpdateFlags int flags, int updateLimit);

    default boolean setBlock(BlockPos pos, BlockState state, @Block.UpdateFlags int flags) {
        return setBlock(pos, state, flags, 512);
    }

    boolean removeBlock(BlockPos pos, boolean movedByPiston);

    boolean destroyBlock(BlockPos pos, boolean dropResources, @Nullable Entity breaker, int updateLimit);

    boolean addFreshEntity(Entity entity);

    default <T> ScheduledTick<T> createTick(BlockPos pos, T type, int tickDelay, TickPriority priority) {
        return new ScheduledTick<>(type, pos, getLevelData().getGameTime() + tickDelay, priority, nextSubTickCount());
    }

    default <T> ScheduledTick<T> createTick(BlockPos pos, T type, int tickDelay) {
        return new ScheduledTick<>(type, pos, getLevelData().getGameTime() + tickDelay, nextSubTickCount());
    }

    LevelTickAccess<Block> getBlockTicks();

    LevelTickAccess<Fluid> getFluidTicks();

    long nextSubTickCount();

    @Nullable Player getNearestPlayer(double x, double y, double z, double maxDistance, @Nullable Predicate<Entity> predicate);

    <T extends Entity> List<T> getEntities(EntityTypeTest<Entity, T> type, AABB box, Predicate<? super T> selector);

    List<Entity> getEntities(@Nullable Entity except, AABB box, @Nullable Predicate<? super Entity> selector);

    List<? extends Player> players();

    void playSound(@Nullable Entity except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch);

    void addParticle(ParticleOptions particle, double x, double y, double z, double xd, double yd, double zd);

    void levelEvent(@Nullable Entity source, int type, BlockPos pos, int data);

    void gameEvent(Holder<GameEvent> gameEvent, Vec3 position, GameEvent.Context context);
}

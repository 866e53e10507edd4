/*
 * Keeps the level-side registrations of one ResidentCube's block entities, keyed by packed
 * cube-local position. activate records the level and adds each block entity. add first removes
 * any old registration, then level-registers a ticker if the block state has one, binds a
 * game-event listener, and registers the block entity with the level's debug synchronizers. remove
 * undoes each of these steps, and deactivate removes all of them and forgets the level. A listener
 * bind that finds no loaded column stays pending until bindPendingListeners retries it. Tickers
 * are never taken out of the level directly; they are marked retired, which makes isRemoved true.
 */
package dev.mc3.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.entity.TickingBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.gameevent.GameEventListener;
import net.minecraft.world.level.gameevent.GameEventListenerRegistry;

import org.jetbrains.annotations.Nullable;

/**
 * The level registrations of one resident cube's live block entities: their tickers, their game-event
 * listeners (bound into the column's listener registry once the column is loaded) and their debug
 * registration. Tickers ask the owner for the live state on every tick and retire themselves when the
 * block entity is no longer the owner's.
 */
final class CubeBlockEntityRuntime {
    private final ResidentCube owner;
    /**
     * At most one registration per block position, since add always removes the previous one
     * first.
     */
    private final Map<Short, Registration> registrations = new HashMap<>();
    /**
     * Insertion order keeps retries in a stable order; duplicate keys collapse into one entry.
     */
    private final Set<Short> pendingListenerBinds = new LinkedHashSet<>();
    /**
     * Null means inactive: add does nothing, and rebind does nothing either.
     */
    @Nullable
    private ServerLevel level;

    CubeBlockEntityRuntime(final ResidentCube owner) {
        this.owner = owner;
    }

    synchronized boolean isActiveIn(final ServerLevel level) {
        return this.level == level;
    }

    /** Registers every block entity in {@code level}, replacing registrations in another level. */
    synchronized void activate(final ServerLevel level, final Map<Short, BlockEntity> blockEntities) {
        // Switching to another level first tears down every registration in the old one.
        if (this.level != null && this.level != level) {
            deactivate();
        }
        this.level = level;
        // Activating again in the same level re-adds each entry. The old registration is replaced,
        // because add removes first.
        for (final Map.Entry<Short, BlockEntity> entry : new ArrayList<>(blockEntities.entrySet())) {
            add(entry.getKey(), entry.getValue());
        }
    }

    /** Drops every registration; the block entities stay live in their owner. */
    synchronized void deactivate() {
        // Iterates over a copy of the keys, because remove changes the map.
        for (final short packedLocal : new ArrayList<>(this.registrations.keySet())) {
            remove(packedLocal);
        }
        this.pendingListenerBinds.clear();
        this.level = null;
    }

    synchronized void add(final short packedLocal, final BlockEntity blockEntity) {
        final ServerLevel active = this.level;
        if (active == null) {
            return;
        }
        // Removing first retires the old ticker and unregisters the old listener, so a re-added
        // block never has two live tickers.
        remove(packedLocal);
        final Registration registration = new Registration(packedLocal, blockEntity);
        this.registrations.put(packedLocal, registration);
        final CubeTicker ticker = CubeTicker.create(this.owner, active, packedLocal, blockEntity);
        if (ticker != null) {
            registration.ticker = ticker;
            // From here the level holds the ticker; it can only be stopped by setting retired.
            active.addBlockEntityTicker(ticker);
        }
        if (blockEntity instanceof GameEventListener.Provider<?>) {
            // Queued before bind, which takes the key out again once it registers. The key stays
            // queued only when the column is not loaded.
            this.pendingListenerBinds.add(packedLocal);
            bind(active, registration);
        }
        active.debugSynchronizers().registerBlockEntity(blockEntity);
    }

    synchronized void remove(final short packedLocal) {
        final Registration registration = this.registrations.remove(packedLocal);
        // Cleared from the pending set even when there is no registration.
        this.pendingListenerBinds.remove(packedLocal);
        if (registration == null) {
            return;
        }
        if (registration.ticker != null) {
            // A retired ticker stays in the level's list until the level sees isRemoved return
            // true.
            registration.ticker.retired = true;
        }
        // listenerRegistry is set only after a successful bind, so a listener that was never bound
        // is not unregistered.
        if (registration.listenerRegistry != null
                && registration.blockEntity instanceof GameEventListener.Provider<?> provider) {
            registration.listenerRegistry.unregister(provider.getListener());
        }
        final ServerLevel active = this.level;
        if (active != null) {
            active.debugSynchronizers().dropBlockEntity(registration.blockEntity.getBlockPos());
        }
    }

    /** Re-registers a block entity whose state changed, so its ticker matches the new block. */
    synchronized void rebind(final short packedLocal, final BlockEntity blockEntity) {
        // While inactive there is nothing to re-register.
        if (this.level != null) {
            add(packedLocal, blockEntity);
        }
    }

    /**
     * Registers the same block entity with the debug synchronizers again; this happens only when
     * it is registered here and a level is active.
     */
    synchronized void refreshDebugRegistration(final short packedLocal) {
        final Registration registration = this.registrations.get(packedLocal);
        if (registration != null && this.level != null) {
            this.level.debugSynchronizers().registerBlockEntity(registration.blockEntity);
        }
    }

    synchronized boolean hasPendingListenerBinds() {
        return !this.pendingListenerBinds.isEmpty();
    }

    /** Binds the listeners whose column was not loaded before; those still without a column stay pending. */
    synchronized void bindPendingListeners() {
        final ServerLevel active = this.level;
        if (active == null || this.pendingListenerBinds.isEmpty()) {
            return;
        }
        // Iterates over a copy, because bind removes the keys that succeed.
        for (final short packedLocal : new ArrayList<>(this.pendingListenerBinds)) {
            final Registration registration = this.registrations.get(packedLocal);
            // A key with no registration has nothing to bind, so it is dropped.
            if (registration == null) {
                this.pendingListenerBinds.remove(packedLocal);
                continue;
            }
            bind(active, registration);
        }
    }

    private void bind(final ServerLevel active, final Registration registration) {
        // A block entity that is not a listener provider has nothing to bind, so its key is
        // cleared rather than kept pending.
        if (!(registration.blockEntity instanceof GameEventListener.Provider<?> provider)) {
            this.pendingListenerBinds.remove(registration.packedLocal);
            return;
        }
        final BlockPos pos = registration.blockEntity.getBlockPos();
        // getChunkNow does not load the column; a null result leaves the key pending. Section
        // coordinates use a floor shift: block x = -1 gives column -1, and x = 17 gives column 1.
        final LevelChunk column = active.getChunkSource().getChunkNow(
                SectionPos.blockToSectionCoord(pos.getX()), SectionPos.blockToSectionCoord(pos.getZ()));
        if (column == null) {
            return;
        }
        final GameEventListenerRegistry registry =
                column.getListenerRegistry(SectionPos.blockToSectionCoord(pos.getY()));
        registry.register(provider.getListener());
        // Remembered so that remove unregisters from the same registry.
        registration.listenerRegistry = registry;
        this.pendingListenerBinds.remove(registration.packedLocal);
    }

    private static final class Registration {
        private final short packedLocal;
        private final BlockEntity blockEntity;
        @Nullable
        private CubeTicker ticker;
        @Nullable
        private GameEventListenerRegistry listenerRegistry;

        private Registration(final short packedLocal, final BlockEntity blockEntity) {
            this.packedLocal = packedLocal;
            this.blockEntity = blockEntity;
        }
    }

    /** A level ticker for one cube block entity; it reads the live state from the owner every tick. */
    private static final class CubeTicker implements TickingBlockEntity {
        private final ResidentCube owner;
        private final ServerLevel level;
        private final short packedLocal;
        private final BlockEntity blockEntity;
        private final BlockEntityTicker<BlockEntity> ticker;
        /**
         * Volatile because remove sets it under the runtime's lock, while tick and isRemoved read
         * it without that lock.
         */
        private volatile boolean retired;

        private CubeTicker(final ResidentCube owner, final ServerLevel level, final short packedLocal,
                           final BlockEntity blockEntity, final BlockEntityTicker<BlockEntity> ticker) {
            this.owner = owner;
            this.level = level;
            this.packedLocal = packedLocal;
            this.blockEntity = blockEntity;
            this.ticker = ticker;
        }

        @Nullable
        @SuppressWarnings("unchecked")
        static CubeTicker create(final ResidentCube owner, final ServerLevel level, final short packedLocal,
                                 final BlockEntity blockEntity) {
            final BlockState state = blockEntity.getBlockState();
            // The unchecked cast asks for a ticker for the block entity's own type, so the ticker
            // accepts this block entity.
            final BlockEntityTicker<BlockEntity> ticker =
                    state.getTicker(level, (BlockEntityType<BlockEntity>) blockEntity.getType());
            // Null when the block state has no ticker; add then registers none.
            return ticker == null ? null : new CubeTicker(owner, level, packedLocal, blockEntity, ticker);
        }

        @Override
        public void tick() {
            if (this.retired) {
                return;
            }
            // The owner supplies the current live state, or null once this block entity is no
            // longer its block entity at that position. Null retires the ticker for good.
            final BlockState state = this.owner.blockEntityTickerState(this.packedLocal, this.blockEntity);
            if (state == null) {
                this.retired = true;
                return;
            }
            // Ticks with the owner's current state rather than the state seen when the ticker was
            // created.
            this.ticker.tick(this.level, this.blockEntity.getBlockPos(), state, this.blockEntity);
        }

        @Override
        public boolean isRemoved() {
            // The level drops the ticker once it is retired or the block entity itself is removed.
            return this.retired || this.blockEntity.isRemoved();
        }

        @Override
        public BlockPos getPos() {
            return this.blockEntity.getBlockPos();
        }

        @Override
        public String getType() {
            return String.valueOf(CubeBlockEntities.typeId(this.blockEntity));
        }
    }
}

// Stand-in for Distant Horizons' wrapper factory (not the real class): wraps the block states and biomes that an API
// world generator names, as DhApi.Delayed.wrapperFactory.
package com.seibel.distanthorizons.standin;

import com.seibel.distanthorizons.api.interfaces.block.IDhApiBiomeWrapper;
import com.seibel.distanthorizons.api.interfaces.block.IDhApiBlockStateWrapper;
import com.seibel.distanthorizons.api.interfaces.factories.IDhApiWrapperFactory;
import com.seibel.distanthorizons.api.interfaces.world.IDhApiLevelWrapper;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;

public final class StandInWrapperFactory implements IDhApiWrapperFactory {
    /** {@code objectArray} holds the one {@link BlockState}. */
    @Override
    public IDhApiBlockStateWrapper getBlockStateWrapper(Object[] objectArray, IDhApiLevelWrapper levelWrapper) {
        return new BlockStateWrapper((BlockState) objectArray[0]);
    }

    /** {@code objectArray} holds the one biome {@link Holder}. */
    @Override
    @SuppressWarnings("unchecked")
    public IDhApiBiomeWrapper getBiomeWrapper(Object[] objectArray, IDhApiLevelWrapper levelWrapper) {
        return new BiomeWrapper((Holder<Biome>) objectArray[0]);
    }

    public record BlockStateWrapper(BlockState state) implements IDhApiBlockStateWrapper {
        @Override
        public Object getWrappedMcObject() {
            return this.state;
        }
    }

    public record BiomeWrapper(Holder<Biome> biome) implements IDhApiBiomeWrapper {
        @Override
        public Object getWrappedMcObject() {
            return this.biome;
        }
    }
}

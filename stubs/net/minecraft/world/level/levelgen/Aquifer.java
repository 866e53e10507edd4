// Stand-in for Minecraft's net.minecraft.world.level.levelgen.Aquifer (not the real class): only what dev.mc3 calls.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.block.state.BlockState;

/** Decides which fluid fills carved-out space. Stand-in: only the plain fluid-level form is kept. */
public interface Aquifer {

    /** The fluid filling the space at a position. */
    FluidStatus fluidAt(int x, int y, int z);

    /** An aquifer that fills space below each fluid level with that fluid, as the picker says. */
    static Aquifer createDisabled(final FluidPicker picker) {
        return picker::computeFluid;
    }

    @FunctionalInterface
    interface FluidPicker {
        FluidStatus computeFluid(int x, int y, int z);
    }

    /** Fluid {@code fluidType} up to (excluding) {@code fluidLevel}, air above. */
    record FluidStatus(int fluidLevel, BlockState fluidType) {
    }
}

// Stand-in for Minecraft's net.minecraft.world.level.material.FluidState (not the real class): only what dev.mc3 calls.
package net.minecraft.world.level.material;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class FluidState {
    private final Fluid type;
    private final boolean empty;

    FluidState(Fluid type, boolean empty) {
        this.type = type;
        this.empty = empty;
    }

    public Fluid getType() {
        return type;
    }

    /** The block that holds this fluid: air for none. */
    public BlockState createLegacyBlock() {
        if (empty) {
            return Blocks.AIR.defaultBlockState();
        }
        return (type == Fluids.LAVA ? Blocks.LAVA : Blocks.WATER).defaultBlockState();
    }

    public boolean isEmpty() {
        return empty;
    }
}

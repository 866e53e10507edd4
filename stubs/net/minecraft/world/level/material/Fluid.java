// Stand-in for Minecraft's net.minecraft.world.level.material.Fluid (not the real class): only what dev.mc3 calls.
package net.minecraft.world.level.material;

public class Fluid {
    private final FluidState defaultState;

    public Fluid(boolean empty) {
        this.defaultState = new FluidState(this, empty);
    }

    public final FluidState defaultFluidState() {
        return defaultState;
    }
}

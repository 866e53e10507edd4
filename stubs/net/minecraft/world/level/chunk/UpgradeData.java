// Stand-in for Minecraft's net.minecraft.world.level.chunk.UpgradeData (not the real class): only what dev.mc3 calls.
package net.minecraft.world.level.chunk;

public final class UpgradeData {
    public static final UpgradeData EMPTY = new UpgradeData();

    private UpgradeData() {
    }
}

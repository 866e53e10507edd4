// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.StructureCheck (not the real class): only what dev.mc3 calls.
package net.minecraft.world.level.levelgen.structure;

/**
 * Cached answers to "may this structure start in this chunk" for a level. Stand-in: structures place nothing, so the
 * stand-in keeps no cache and callers pass none.
 */
public class StructureCheck {
    private StructureCheck() {
    }
}

// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager (not the real class): only what dev.mc3 calls.
package net.minecraft.world.level.levelgen.structure.templatesystem;

/** Loads structure templates; the stand-in structures use none, so it holds nothing. */
public class StructureTemplateManager {
    public StructureTemplateManager() {
    }
}

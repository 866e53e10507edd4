// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.BuiltinStructures (not the real class): only what dev.mc3 calls.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class BuiltinStructures {
    public static final ResourceKey<Structure> FORTRESS =
            ResourceKey.create(Registries.STRUCTURE, Identifier.fromNamespaceAndPath("minecraft", "fortress"));

    private BuiltinStructures() {
    }
}

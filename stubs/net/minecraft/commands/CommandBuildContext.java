// Stand-in for Minecraft's net.minecraft.commands.CommandBuildContext (not the real class): the registries that
// command arguments may look into.
package net.minecraft.commands;

import net.minecraft.core.HolderLookup;

public interface CommandBuildContext extends HolderLookup.Provider {
}

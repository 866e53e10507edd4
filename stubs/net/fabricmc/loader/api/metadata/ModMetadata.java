// Stand-in for Fabric Loader's net.fabricmc.loader.api.metadata.ModMetadata (not the real class): only what dev.mc3
// calls.
package net.fabricmc.loader.api.metadata;

import net.fabricmc.loader.api.Version;

public interface ModMetadata {
    Version getVersion();
}

// Stand-in for Fabric Loader's net.fabricmc.loader.api.Version (not the real class): only what dev.mc3 calls.
package net.fabricmc.loader.api;

public interface Version {
    String getFriendlyString();
}

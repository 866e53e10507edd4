package dev.mc3.compat.scalablelux;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.Optional;
import java.util.function.Function;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.lighting.LevelLightEngine;

import org.jspecify.annotations.Nullable;

/**
 * Scalable Lux client lighting bridge, called by reflection so MC3 compiles and
 * loads without it. Only {@code 0.3.0-alpha.} versions whose symbols resolve are
 * used; anything else (or an unloaded mod) opts out with {@code null}.
 */
public final class ScalableLuxClientLight {

    static final String MOD_ID = "scalablelux";
    // Prefix match, so every 0.3.0-alpha. build is accepted; the reflective lookup
    // below still rejects builds whose symbols differ.
    static final String VERSION_PREFIX = "0.3.0-alpha.";

    // Resolved at runtime:
    //   * publish - the provider's scalablelux$clientUpdateLight.
    //   * gate    - ExtendedChunk.scalablelux$getSkyEmptinessMap.
    static final String PROVIDER_CLASS =
        "ca.spottedleaf.starlight.common.light.ClientStarLightLightingProvider";
    static final String EXTENDED_CHUNK_CLASS =
        "ca.spottedleaf.starlight.common.chunk.ExtendedChunk";

    private static final Function<String, Optional<String>> LOADER_VERSION = id ->
        FabricLoader.getInstance().getModContainer(id)
            .map(c -> c.getMetadata().getVersion().getFriendlyString());

    private static volatile @Nullable ScalableLuxClientLight shared;
    private static volatile boolean resolved;

    private final Class<?> providerType;
    private final Class<?> extendedChunkType;
    private final MethodHandle updateLight;
    private final MethodHandle skyEmptinessMap;

    private ScalableLuxClientLight(Class<?> providerType, Class<?> extendedChunkType,
                                   MethodHandle updateLight, MethodHandle skyEmptinessMap) {
        this.providerType = providerType;
        this.extendedChunkType = extendedChunkType;
        this.updateLight = updateLight;
        this.skyEmptinessMap = skyEmptinessMap;
    }

    /** The bridge for {@code engine}, or {@code null} when SL isn't the provider or is an unverified version. */
    public static @Nullable ScalableLuxClientLight forEngine(LevelLightEngine engine) {
        ScalableLuxClientLight bridge = shared();
        return bridge != null && bridge.providerType.isInstance(engine) ? bridge : null;
    }

    private static @Nullable ScalableLuxClientLight shared() {
        if (!resolved) {
            synchronized (ScalableLuxClientLight.class) {
                if (!resolved) {
                    shared = resolve(LOADER_VERSION, ScalableLuxClientLight.class.getClassLoader());
                    resolved = true;
                }
            }
        }
        return shared;
    }

    /** Range gate: any {@code 0.3.0-alpha.} build. A missing version is {@code false}. */
    static boolean isSupportedVersion(@Nullable String version) {
        return version != null && version.startsWith(VERSION_PREFIX);
    }

    /**
     * Range-gate on SL's installed version, then confirm the publish and gate
     * symbols resolve. Any failure returns {@code null}, which disables the bridge.
     * Injectable for tests; package-private.
     */
    static @Nullable ScalableLuxClientLight resolve(Function<String, Optional<String>> versionOf, ClassLoader loader) {
        try {
            Optional<String> version = versionOf.apply(MOD_ID);
            if (version.isEmpty() || !isSupportedVersion(version.get())) return null;

            Class<?> provider = Class.forName(PROVIDER_CLASS, false, loader);
            Class<?> extended = Class.forName(EXTENDED_CHUNK_CLASS, false, loader);
            MethodHandles.Lookup lookup = MethodHandles.publicLookup();
            MethodHandle update = lookup.findVirtual(provider, "scalablelux$clientUpdateLight",
                MethodType.methodType(void.class, LightLayer.class, SectionPos.class, DataLayer.class, boolean.class));
            MethodHandle emptiness = lookup.findVirtual(extended, "scalablelux$getSkyEmptinessMap",
                MethodType.methodType(boolean[].class));
            return new ScalableLuxClientLight(provider, extended, update, emptiness);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            return null;
        }
    }

    /**
     * Whether the column is treated as claimed. FAIL CLOSED: {@code true} unless the
     * chunk is an SL chunk whose sky emptiness map is {@code null}, so any
     * reflection failure also reports {@code true}.
     */
    public boolean isColumnClaimed(Object chunk) {
        if (!extendedChunkType.isInstance(chunk)) return true;
        try {
            return (boolean[]) skyEmptinessMap.invoke(chunk) != null;
        } catch (Throwable t) {
            return true;
        }
    }

    /**
     * Publishes the section's light via SL's {@code scalablelux$clientUpdateLight}
     * and reports whether the call succeeded.
     */
    public boolean install(Object engine, LightLayer layer, SectionPos pos,
                           @Nullable DataLayer data) {
        try {
            updateLight.invoke(engine, layer, pos, data, true);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }
}

/*
 * Decides once, in onLoad, whether the mixins in this configuration are applied, and
 * shouldApplyMixin returns that same flag for every target. The flag is true only when the
 * installed Distant Horizons version equals SUPPORTED_VERSION. A warning is logged only when DH is
 * present with another version, and an absent DH is silently skipped. The other hooks do nothing,
 * and returning null adds no refmap override and no extra mixins.
 */
package dev.mc3.compat.dh;

import java.util.List;
import java.util.Set;

import org.objectweb.asm.tree.ClassNode;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/**
 * Applies the Distant Horizons compat mixins only when the validated DH version is installed
 * ({@link DistantHorizonsCompat#SUPPORTED_VERSION}).
 */
public final class DhMixinPlugin implements IMixinConfigPlugin {
    /**
     * Stays false until onLoad sets it.
     */
    private boolean apply;

    @Override
    public void onLoad(String mixinPackage) {
        String version = DistantHorizonsCompat.installedVersion();
        apply = DistantHorizonsCompat.shouldApply(version != null, version);
        // No warning is logged when DH is absent; only a mismatched version warns.
        if (version != null && !apply) {
            LoggerFactory.getLogger("mc3")
                .warn(
                    "Distant Horizons {} is not the validated {}; MC3's cubic-level support is"
                        + " NOT applied. DH will overflow its 12-bit height fields and run vanilla"
                        + " column generation in cubic dimensions.",
                    version,
                    DistantHorizonsCompat.SUPPORTED_VERSION
                );
        }
    }

    @Override
    public String getRefMapperConfig() {
        return null;
    }

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        return apply;
    }

    @Override
    public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {}

    @Override
    public List<String> getMixins() {
        return null;
    }

    @Override
    public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {}

    @Override
    public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {}
}

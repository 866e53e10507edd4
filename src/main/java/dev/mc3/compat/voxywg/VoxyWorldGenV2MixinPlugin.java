/*
 * Mixin config plugin that computes a single decision in onLoad and returns it from
 * shouldApplyMixin for every mixin in its config, so the guards apply all together or not at all.
 * Mixin calls onLoad before asking shouldApplyMixin, which is the order this needs.
 */
package dev.mc3.compat.voxywg;

import java.util.List;
import java.util.Set;

import org.objectweb.asm.tree.ClassNode;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/**
 * Applies the cubic-level guard mixins only to the validated Voxy World Gen V2
 * version and warns when another version is installed.
 */
public final class VoxyWorldGenV2MixinPlugin implements IMixinConfigPlugin {
    /**
     * Stays false until onLoad runs, so nothing applies without a version check.
     */
    private boolean apply;

    @Override
    public void onLoad(String mixinPackage) {
        String version = VoxyWorldGenV2Compat.installedVersion();
        // A non-null version doubles as the loaded flag.
        apply = VoxyWorldGenV2Compat.shouldApply(version != null, version);
        // Only an installed but mismatched version warns; an absent mod stays silent because there
        // is nothing to guard.
        if (version != null && !apply) {
            LoggerFactory.getLogger("mc3").warn(
                "Voxy World Gen V2 {} is not the validated {}; MC3's cubic-level guard is NOT applied. "
                    + "World Gen V2 will block the server thread generating 4096-section columns in cubic dimensions.",
                version, VoxyWorldGenV2Compat.SUPPORTED_VERSION);
        }
    }

    @Override public String getRefMapperConfig() { return null; }
    /**
     * The target and mixin names are ignored; every mixin gets the same answer.
     */
    @Override public boolean shouldApplyMixin(String targetClassName, String mixinClassName) { return apply; }
    @Override public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {}
    /**
     * Null adds no mixins beyond those the config file lists.
     */
    @Override public List<String> getMixins() { return null; }
    @Override public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName,
                                   IMixinInfo mixinInfo) {}
    @Override public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName,
                                    IMixinInfo mixinInfo) {}
}

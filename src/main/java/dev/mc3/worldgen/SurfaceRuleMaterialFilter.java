package dev.mc3.worldgen;

import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.SurfaceRules;

import org.jspecify.annotations.Nullable;

/**
 * Surface rules for stacked layers: a preset's bedrock floor and roof belong to the bottom and top
 * of a whole world, not to a layer's edges, so the generated bedrock is left out and the block
 * below stays as the noise made it. Every other material is placed unchanged.
 */
final class SurfaceRuleMaterialFilter {
    private SurfaceRuleMaterialFilter() {
    }

    static SurfaceRules.RuleSource withoutGeneratedBedrock(final SurfaceRules.RuleSource rule) {
        return new WithoutBedrock(rule);
    }

    private record WithoutBedrock(SurfaceRules.RuleSource rule) implements SurfaceRules.RuleSource {
        private static final KeyDispatchDataCodec<WithoutBedrock> CODEC = KeyDispatchDataCodec.of(
                SurfaceRules.RuleSource.CODEC.fieldOf("rule").xmap(WithoutBedrock::new, WithoutBedrock::rule));

        @Override
        public KeyDispatchDataCodec<? extends SurfaceRules.RuleSource> codec() {
            return CODEC;
        }

        @Override
        public SurfaceRules.SurfaceRule apply(final SurfaceRules.Context context) {
            SurfaceRules.SurfaceRule placed = rule.apply(context);
            return (x, y, z) -> withoutBedrock(placed.tryApply(x, y, z));
        }

        private static @Nullable BlockState withoutBedrock(final @Nullable BlockState state) {
            return state != null && state.is(Blocks.BEDROCK) ? null : state;
        }
    }
}

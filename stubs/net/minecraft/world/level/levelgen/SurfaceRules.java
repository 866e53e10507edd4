// Stand-in for Minecraft's net.minecraft.world.level.levelgen.SurfaceRules (not the real class): only what dev.mc3 calls.
package net.minecraft.world.level.levelgen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;

import java.util.Map;
import java.util.function.Function;

import net.minecraft.resources.Identifier;
import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * Surface rules: per generated chunk a rule source yields a rule that may replace the block at a position. Stand-in:
 * the stand-in noise generator runs no surface system, so rules are carried through settings and place nothing; the
 * only rule type known by name is {@code minecraft:none}.
 */
public final class SurfaceRules {
    /** The rule that places nothing. */
    public static final RuleSource NONE = NoneRuleSource.INSTANCE;

    private static final Map<Identifier, MapCodec<? extends RuleSource>> RULE_TYPES =
            Map.of(Identifier.fromNamespaceAndPath("minecraft", "none"), NoneRuleSource.CODEC.codec());

    private SurfaceRules() {
    }

    public interface RuleSource extends Function<Context, SurfaceRule> {
        Codec<RuleSource> CODEC = Identifier.CODEC.<MapCodec<? extends RuleSource>>comapFlatMap(
                id -> {
                    MapCodec<? extends RuleSource> codec = RULE_TYPES.get(id);
                    return codec != null ? DataResult.success(codec)
                            : DataResult.error(() -> "Unknown surface rule type: " + id);
                },
                codec -> RULE_TYPES.entrySet().stream()
                        .filter(entry -> entry.getValue() == codec)
                        .map(Map.Entry::getKey)
                        .findFirst()
                        .orElseThrow(() -> new IllegalStateException("Unregistered surface rule type")))
                .dispatch("type", source -> source.codec().codec(), Function.identity());

        KeyDispatchDataCodec<? extends RuleSource> codec();
    }

    /** Replaces the block at a position, or returns null to leave it. */
    public interface SurfaceRule {
        @Nullable BlockState tryApply(int x, int y, int z);
    }

    /** What a rule sees of the chunk being surfaced; the stand-in surfaces no chunk, so none is made. */
    public static final class Context {
        private Context() {
        }
    }

    private enum NoneRuleSource implements RuleSource {
        INSTANCE;

        static final KeyDispatchDataCodec<NoneRuleSource> CODEC = KeyDispatchDataCodec.of(new MapCodec<>() {
            @Override
            public <T> DataResult<NoneRuleSource> decode(final DynamicOps<T> ops, final Map<String, T> input) {
                return DataResult.success(INSTANCE);
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(final NoneRuleSource input, final DynamicOps<T> ops,
                                                         final Map<String, T> prefix) {
                return DataResult.success(prefix);
            }
        });

        @Override
        public KeyDispatchDataCodec<? extends RuleSource> codec() {
            return CODEC;
        }

        @Override
        public SurfaceRule apply(final Context context) {
            return (x, y, z) -> null;
        }
    }
}

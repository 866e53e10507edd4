// Stand-in for Minecraft's net.minecraft.world.level.block.Block (not the real class): only what dev.mc3 calls.
package net.minecraft.world.level.block;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Set;

import net.minecraft.core.IdMapper;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

public class Block {
    public static final IdMapper<BlockState> BLOCK_STATE_REGISTRY = new IdMapper<>();
    public static final int UPDATE_CLIENTS = 2;
    public static final int UPDATE_KNOWN_SHAPE = 16;
    public static final int UPDATE_ALL = 3;

    /** Marks an int holding UPDATE_* flags. */
    @Retention(RetentionPolicy.CLASS)
    public @interface UpdateFlags {
    }

    /**
     * What this stand-in keeps of a block: whether it is air, how much light it blocks (0-15),
     * whether sky light passes down unchanged, the light it emits, whether placing replaces it,
     * its fluid and its tags.
     */
    public record Properties(boolean air, int lightDampening, boolean propagatesSkylightDown, int lightEmission,
                             boolean replaceable, FluidState fluid, Set<TagKey<Block>> tags) {
        public static Properties solid() {
            return new Properties(false, 15, false, 0, false, Fluids.EMPTY.defaultFluidState(), Set.of());
        }
    }

    final Properties properties;
    private final BlockState defaultState;

    public Block(Properties properties) {
        this.properties = properties;
        this.defaultState = new BlockState(this);
        BLOCK_STATE_REGISTRY.add(defaultState);
    }

    public final BlockState defaultBlockState() {
        return defaultState;
    }

    public Properties properties() {
        return properties;
    }

    public static int getId(BlockState state) {
        return state == null ? 0 : BLOCK_STATE_REGISTRY.getId(state);
    }

    @Override
    public String toString() {
        return "Block{" + net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(this) + "}";
    }
}

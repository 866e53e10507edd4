// Stand-in for Minecraft's net.minecraft.world.level.block.Blocks (not the real class): the blocks dev.mc3 names and a plain world needs.
package net.minecraft.world.level.block;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

/**
 * Only these blocks exist here, while Minecraft's Blocks registers every block in the game.
 */
public final class Blocks {
    private static final FluidState NO_FLUID = Fluids.EMPTY.defaultFluidState();

    public static final Block AIR = register("air", new Block(new Block.Properties(true, 0, true, 0, true, NO_FLUID, Set.of())));
    public static final Block STONE = solid("stone");
    public static final Block BEDROCK = solid("bedrock");
    public static final Block SAND = register("sand", new FallingBlock());
    /**
     * Water is a plain Block with a single state here, while Minecraft's water is a liquid block
     * whose level property has 16 values.
     */
    public static final Block WATER = register("water",
            new Block(new Block.Properties(false, 1, false, 0, true, Fluids.WATER.defaultFluidState(), Set.of())));
    public static final Block LAVA = register("lava",
            new Block(new Block.Properties(false, 1, false, 15, true, Fluids.LAVA.defaultFluidState(), Set.of())));
    public static final Block OAK_LOG = register("oak_log", new Block(new Block.Properties(false, 15, false, 0, false, NO_FLUID, Set.of(BlockTags.LOGS))));
    public static final Block OAK_LEAVES = register("oak_leaves", new Block(new Block.Properties(false, 1, false, 0, false, NO_FLUID, Set.of(BlockTags.LEAVES))));
    public static final Block SHORT_GRASS = plant("short_grass", true);
    public static final Block TALL_GRASS = plant("tall_grass", true);
    public static final Block FERN = plant("fern", true);
    public static final Block LARGE_FERN = plant("large_fern", true);
    public static final Block DEAD_BUSH = plant("dead_bush", true);
    public static final Block SHORT_DRY_GRASS = plant("short_dry_grass", true);
    public static final Block TALL_DRY_GRASS = plant("tall_dry_grass", true);
    public static final Block VINE = plant("vine", true);
    public static final Block SUGAR_CANE = plant("sugar_cane", false);
    public static final Block CACTUS = register("cactus", new Block(new Block.Properties(false, 0, false, 0, false, NO_FLUID, Set.of())));
    public static final Block DANDELION = register("dandelion", new Block(new Block.Properties(false, 0, true, 0, false, NO_FLUID, Set.of(BlockTags.FLOWERS))));
    public static final Block NETHER_BRICKS = solid("nether_bricks");
    public static final Block CHEST = register("chest", new ChestBlock());
    public static final Block VOID_AIR = register("void_air", new Block(new Block.Properties(true, 0, true, 0, true, NO_FLUID, Set.of())));

    private Blocks() {
    }

    private static Block solid(String name) {
        return register(name, new Block(Block.Properties.solid()));
    }

    private static Block plant(String name, boolean replaceable) {
        return register(name, new Block(new Block.Properties(false, 0, true, 0, replaceable, NO_FLUID, Set.<TagKey<Block>>of())));
    }

    private static Block register(String name, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, Identifier.fromNamespaceAndPath("minecraft", name), block);
    }

    /** Chest: a block whose block entity keeps its data. */
    private static final class ChestBlock extends Block implements EntityBlock {
        private ChestBlock() {
            super(new Block.Properties(false, 0, false, 0, false, NO_FLUID, Set.of()));
        }

        @Override
        public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
            return new BlockEntity(BlockEntityType.CHEST, pos, state);
        }
    }

    /** Sand: a solid block that falls. */
    private static final class FallingBlock extends Block implements Fallable {
        /**
         * Carries no falling logic, only the Fallable marker, whereas Minecraft's sand schedules a
         * tick and drops as a falling entity when nothing supports it.
         */
        private FallingBlock() {
            super(Block.Properties.solid());
        }
    }
}

// Stand-in for Minecraft's net.minecraft.world.level.levelgen.carver.CaveWorldCarver (not the real class): one plain configured cave carver.
package net.minecraft.world.level.levelgen.carver;

import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.CarvingMask;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Aquifer;

/**
 * A cave carver: in one source chunk of about seven a winding tunnel starts at a random height between eight above the
 * generation floor and Y 180, and carves air (lava at eight above the floor and below) out of solid blocks, only where
 * the tunnel crosses the chunk being carved. Every random draw is made whatever the chunk holds, so each chunk (or
 * slice of one) carves the same tunnel.
 */
public final class CaveWorldCarver extends ConfiguredWorldCarver<CaveWorldCarver> {
    private static final float PROBABILITY = 0.15F;

    @Override
    public boolean isStartChunk(final RandomSource random) {
        return random.nextFloat() <= PROBABILITY;
    }

    @Override
    public boolean carve(final CarvingContext context, final ChunkAccess chunk, final Function<BlockPos, Holder<Biome>> biomeGetter,
                         final RandomSource random, final Aquifer aquifer, final ChunkPos sourceChunkPos, final CarvingMask mask) {
        int minY = context.getMinGenY();
        int maxY = minY + context.getGenDepth() - 1;
        int lavaLevel = minY + 8;
        int maxStartY = Math.min(180, maxY - 8);
        double x = sourceChunkPos.getMinBlockX() + random.nextInt(16);
        double y = lavaLevel + random.nextInt(Math.max(1, maxStartY - lavaLevel));
        double z = sourceChunkPos.getMinBlockZ() + random.nextInt(16);
        double yaw = random.nextDouble() * Math.PI * 2.0;
        double pitch = (random.nextDouble() - 0.5) * 0.25;
        double radius = 1.5 + random.nextDouble() * 2.5;
        int steps = 48 + random.nextInt(64);
        ChunkPos target = chunk.getPos();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        boolean carved = false;
        for (int step = 0; step < steps; step++) {
            x += Math.cos(yaw) * Math.cos(pitch);
            y += Math.sin(pitch);
            z += Math.sin(yaw) * Math.cos(pitch);
            yaw += (random.nextDouble() - 0.5) * 0.4;
            pitch = pitch * 0.7 + (random.nextDouble() - 0.5) * 0.2;
            int fromX = Math.max(target.getMinBlockX(), Mth.floor(x - radius));
            int toX = Math.min(target.getMaxBlockX(), Mth.floor(x + radius));
            int fromZ = Math.max(target.getMinBlockZ(), Mth.floor(z - radius));
            int toZ = Math.min(target.getMaxBlockZ(), Mth.floor(z + radius));
            int fromY = Math.max(minY + 1, Mth.floor(y - radius));
            int toY = Math.min(maxY - 1, Mth.floor(y + radius));
            for (int bx = fromX; bx <= toX; bx++) {
                for (int bz = fromZ; bz <= toZ; bz++) {
                    for (int by = fromY; by <= toY; by++) {
                        double dx = (bx + 0.5 - x) / radius;
                        double dy = (by + 0.5 - y) / radius;
                        double dz = (bz + 0.5 - z) / radius;
                        if (dx * dx + dy * dy + dz * dz >= 1.0 || chunk.isOutsideBuildHeight(by) || mask.get(bx, by, bz)) {
                            continue;
                        }
                        BlockState state = chunk.getBlockState(pos.set(bx, by, bz));
                        if (state.isAir() || !state.getFluidState().isEmpty() || state.is(Blocks.BEDROCK)) {
                            continue;
                        }
                        mask.set(bx, by, bz);
                        chunk.setBlockState(pos, by <= lavaLevel ? Blocks.LAVA.defaultBlockState() : Blocks.AIR.defaultBlockState(), 0);
                        carved = true;
                    }
                }
            }
        }
        return carved;
    }
}

// Stand-in for Minecraft's net.minecraft.world.level.lighting.LightEngine (not the real class): only what dev.mc3 calls.
package net.minecraft.world.level.lighting;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMaps;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/** One light layer: the nibble arrays per section as they were queued. It propagates nothing itself. */
public abstract class LightEngine implements LayerLightEventListener {
    private final Long2ObjectMap<DataLayer> sections = Long2ObjectMaps.synchronize(new Long2ObjectOpenHashMap<>());

    public static boolean hasDifferentLightProperties(BlockState a, BlockState b) {
        return a != b && (a.getLightDampening() != b.getLightDampening()
                || a.getLightEmission() != b.getLightEmission()
                || a.propagatesSkylightDown() != b.propagatesSkylightDown()
                || a.useShapeForLightOcclusion() != b.useShapeForLightOcclusion());
    }

    /** Full cube for blocks that occlude, else empty. */
    public static VoxelShape getOcclusionShape(BlockState state, Direction direction) {
        // Minecraft gives the state's face occlusion shape for the direction; here direction is
        // ignored and occluding blocks are full cubes.
        return state.canOcclude() ? Shapes.block() : Shapes.empty();
    }

    @Override
    public @Nullable DataLayer getDataLayerData(SectionPos pos) {
        return sections.get(pos.asLong());
    }

    @Override
    public int getLightValue(BlockPos pos) {
        DataLayer data = sections.get(SectionPos.asLong(pos.getX() >> 4, pos.getY() >> 4, pos.getZ() >> 4));
        return data == null ? 0 : data.get(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15);
    }

    /**
     * Kept at once, whereas Minecraft applies queued data at its next light update.
     */
    void queueSectionData(long sectionPos, @Nullable DataLayer data) {
        if (data == null) {
            sections.remove(sectionPos);
        } else {
            sections.put(sectionPos, data);
        }
    }
}

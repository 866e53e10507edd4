// Stand-in for Minecraft's net.minecraft.world.level.chunk.storage.SerializableChunkData (not the real class): only what dev.mc3 calls.
package net.minecraft.world.level.chunk.storage;

import com.mojang.logging.LogUtils;

import it.unimi.dsi.fastutil.shorts.ShortArrayList;
import it.unimi.dsi.fastutil.shorts.ShortList;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.ShortTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.ImposterProtoChunk;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.chunk.PalettedContainerRO;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.UpgradeData;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.lighting.LayerLightEventListener;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.ticks.ProtoChunkTicks;
import net.minecraft.world.ticks.SavedTick;
import net.minecraft.world.ticks.TickPriority;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * A chunk's saved form between the live chunk and its NBT: sections with their light, block
 * entities, scheduled ticks and post-processing marks. Entities are not kept with chunks here.
 * (No lambda may come before postLoadChunk's: mixins name it lambda$postLoadChunk$0.)
 */
public record SerializableChunkData(PalettedContainerFactory containerFactory, ChunkPos chunkPos, int minSectionY,
                                    long lastUpdateTime, ChunkStatus chunkStatus, ChunkAccess.PackedTicks packedTicks,
                                    ShortList[] postProcessingSections, List<SectionData> sectionData,
                                    List<CompoundTag> entities, List<CompoundTag> blockEntities) {
    private static final Logger LOGGER = LogUtils.getLogger();

    public record SectionData(int y, @Nullable LevelChunkSection chunkSection, @Nullable DataLayer blockLight,
                              @Nullable DataLayer skyLight) {
    }

    /** Loads the saved block entities once the chunk is in the level. */
    private static LevelChunk.@Nullable PostLoadProcessor postLoadChunk(ServerLevel level, List<CompoundTag> entities,
                                                                        List<CompoundTag> blockEntities) {
        if (entities.isEmpty() && blockEntities.isEmpty()) {
            return null;
        }
        return chunk -> {
            // Entities are only warned about and dropped here, while Minecraft's postLoadChunk
            // adds them to the level.
            if (!entities.isEmpty()) {
                LOGGER.warn("Chunk {} of {} holds {} entities; chunk data keeps none here, so they are dropped",
                        chunk.getPos(), level.dimension().identifier(), entities.size());
            }
            for (CompoundTag tag : blockEntities) {
                if (tag.getBooleanOr("keepPacked", false)) {
                    chunk.setBlockEntityNbt(tag);
                    continue;
                }
                BlockPos pos = BlockEntity.getPosFromTag(chunk.getPos(), tag);
                BlockEntity blockEntity = BlockEntity.loadStatic(pos, chunk.getBlockState(pos), tag, level.registryAccess());
                if (blockEntity != null) {
                    chunk.setBlockEntity(blockEntity);
                }
            }
        };
    }

    public static SerializableChunkData copyOf(ServerLevel level, ChunkAccess chunk) {
        LevelLightEngine lightEngine = level.getChunkSource().getLightEngine();
        LayerLightEventListener blockListener = lightEngine.getLayerListener(LightLayer.BLOCK);
        LayerLightEventListener skyListener = lightEngine.getLayerListener(LightLayer.SKY);
        LevelChunkSection[] sections = chunk.getSections();
        List<SectionData> sectionData = new ArrayList<>();
        for (int sectionY = chunk.getMinSectionY() - 1; sectionY <= chunk.getMaxSectionY() + 1; sectionY++) {
            int index = chunk.getSectionIndexFromSectionY(sectionY);
            boolean inChunk = index >= 0 && index < sections.length;
            SectionPos pos = SectionPos.of(chunk.getPos(), sectionY);
            DataLayer liveBlockLight = blockListener.getDataLayerData(pos);
            DataLayer liveSkyLight = skyListener.getDataLayerData(pos);
            DataLayer blockLight = liveBlockLight == null ? null : liveBlockLight.copy();
            DataLayer skyLight = liveSkyLight == null ? null : liveSkyLight.copy();
            if (inChunk || blockLight != null || skyLight != null) {
                LevelChunkSection section = inChunk ? sections[index].copy() : null;
                sectionData.add(new SectionData(sectionY, section, blockLight, skyLight));
            }
        }
        List<CompoundTag> blockEntities = new ArrayList<>(chunk.getBlockEntityNbts().values());
        for (BlockEntity blockEntity : chunk.getBlockEntities().values()) {
            blockEntities.add(blockEntity.saveWithFullMetadata(level.registryAccess()));
        }
        ChunkAccess.PackedTicks ticks;
        if (chunk instanceof LevelChunk levelChunk) {
            ticks = levelChunk.getTicksForSerialization(level.getGameTime());
        } else if (chunk instanceof ImposterProtoChunk imposter) {
            ticks = imposter.getWrapped().getTicksForSerialization(level.getGameTime());
        } else {
            ProtoChunk proto = (ProtoChunk) chunk;
            ticks = new ChunkAccess.PackedTicks(List.copyOf(proto.getBlockTicks().scheduledTicks()),
                    List.copyOf(proto.getFluidTicks().scheduledTicks()));
        }
        ShortList[] postProcessing = new ShortList[chunk.getPostProcessing().length];
        for (int i = 0; i < postProcessing.length; i++) {
            ShortList marks = chunk.getPostProcessing()[i];
            postProcessing[i] = marks == null ? null : new ShortArrayList(marks);
        }
        // The entity list is always empty in this stub, whereas Minecraft's copyOf takes a proto
        // chunk's entities along.
        return new SerializableChunkData(level.palettedContainerFactory(), chunk.getPos(), chunk.getMinSectionY(),
                level.getGameTime(), chunk.getPersistedStatus(), ticks, postProcessing, sectionData, List.of(),
                blockEntities);
    }

    /**
     * Stores no heightmaps, structures, inhabited time, light-on flag, upgrade data or data
     * version, all of which Minecraft's write puts in the tag, so a tag from this stub lacks them.
     */
    public CompoundTag write() {
        CompoundTag tag = new CompoundTag();
        tag.putInt("xPos", chunkPos.x());
        tag.putInt("yPos", minSectionY);
        tag.putInt("zPos", chunkPos.z());
        tag.putLong("LastUpdate", lastUpdateTime);
        tag.putString("Status", chunkStatus.getName());
        ListTag sections = new ListTag();
        for (SectionData section : sectionData) {
            CompoundTag sectionTag = new CompoundTag();
            LevelChunkSection chunkSection = section.chunkSection();
            if (chunkSection != null) {
                sectionTag.store("block_states", containerFactory.blockStatesContainerCodec(), chunkSection.getStates());
                sectionTag.store("biomes", containerFactory.biomeContainerCodec(), chunkSection.getBiomes());
            }
            if (section.blockLight() != null) {
                sectionTag.putByteArray("BlockLight", section.blockLight().getData());
            }
            if (section.skyLight() != null) {
                sectionTag.putByteArray("SkyLight", section.skyLight().getData());
            }
            if (!sectionTag.isEmpty()) {
                sectionTag.putByte("Y", (byte) section.y());
                sections.add(sectionTag);
            }
        }
        tag.put("sections", sections);
        ListTag blockEntityTags = new ListTag();
        blockEntityTags.addAll(blockEntities);
        tag.put("block_entities", blockEntityTags);
        tag.put("block_ticks", writeTicks(packedTicks.blocks(), BuiltInRegistries.BLOCK::getKey));
        tag.put("fluid_ticks", writeTicks(packedTicks.fluids(), BuiltInRegistries.FLUID::getKey));
        ListTag postProcessing = new ListTag();
        for (ShortList marks : postProcessingSections) {
            ListTag list = new ListTag();
            if (marks != null) {
                for (int i = 0; i < marks.size(); i++) {
                    list.add(ShortTag.valueOf(marks.getShort(i)));
                }
            }
            postProcessing.add(list);
        }
        tag.put("PostProcessing", postProcessing);
        return tag;
    }

    private static <T> ListTag writeTicks(List<SavedTick<T>> ticks, java.util.function.Function<T, Identifier> keys) {
        ListTag list = new ListTag();
        for (SavedTick<T> tick : ticks) {
            CompoundTag tickTag = new CompoundTag();
            tickTag.putString("i", String.valueOf(keys.apply(tick.type())));
            tickTag.putInt("x", tick.pos().getX());
            tickTag.putInt("y", tick.pos().getY());
            tickTag.putInt("z", tick.pos().getZ());
            tickTag.putInt("t", tick.delay());
            tickTag.putInt("p", tick.priority().getValue());
            list.add(tickTag);
        }
        return list;
    }

    private static <T> List<SavedTick<T>> readTicks(ListTag list, java.util.function.Function<Identifier, T> values) {
        List<SavedTick<T>> ticks = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag tickTag = list.getCompoundOrEmpty(i);
            Identifier id = Identifier.tryParse(tickTag.getStringOr("i", ""));
            T type = id == null ? null : values.apply(id);
            if (type == null) {
                continue;
            }
            int priority = tickTag.getIntOr("p", 0);
            // A priority with no exact match falls back to NORMAL here; Minecraft's
            // TickPriority.byValue clamps it to EXTREMELY_HIGH or EXTREMELY_LOW instead.
            TickPriority tickPriority = TickPriority.NORMAL;
            for (TickPriority candidate : TickPriority.values()) {
                if (candidate.getValue() == priority) {
                    tickPriority = candidate;
                }
            }
            ticks.add(new SavedTick<>(type, new BlockPos(tickTag.getIntOr("x", 0), tickTag.getIntOr("y", 0),
                    tickTag.getIntOr("z", 0)), tickTag.getIntOr("t", 0), tickPriority));
        }
        return ticks;
    }

    /** Reads the saved form back; null when the tag holds no chunk status. */
    public static @Nullable SerializableChunkData parse(LevelHeightAccessor levelHeight, PalettedContainerFactory containerFactory,
                                                        CompoundTag tag) {
        Optional<String> statusName = tag.getString("Status");
        if (statusName.isEmpty()) {
            return null;
        }
        ChunkStatus status = ChunkStatus.byName(statusName.get());
        ChunkPos pos = new ChunkPos(tag.getIntOr("xPos", 0), tag.getIntOr("zPos", 0));
        List<SectionData> sectionData = new ArrayList<>();
        ListTag sections = tag.getListOrEmpty("sections");
        for (int i = 0; i < sections.size(); i++) {
            CompoundTag sectionTag = sections.getCompoundOrEmpty(i);
            int y = sectionTag.getByteOr("Y", (byte) 0);
            // A section saved without block_states stays null here, while Minecraft's parse gives
            // any section inside the level's height an empty block container, so in this stub such
            // a section carries only its light.
            LevelChunkSection section = null;
            Optional<PalettedContainer<BlockState>> states = sectionTag.read("block_states", containerFactory.blockStatesContainerCodec());
            if (states.isPresent()) {
                PalettedContainerRO<net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome>> biomes = sectionTag
                        .read("biomes", containerFactory.biomeContainerCodec())
                        .orElseGet(containerFactory::createForBiomes);
                section = new LevelChunkSection(states.get(), biomes);
            }
            DataLayer blockLight = sectionTag.getByteArray("BlockLight").map(DataLayer::new).orElse(null);
            DataLayer skyLight = sectionTag.getByteArray("SkyLight").map(DataLayer::new).orElse(null);
            sectionData.add(new SectionData(y, section, blockLight, skyLight));
        }
        List<CompoundTag> blockEntities = new ArrayList<>();
        ListTag blockEntityTags = tag.getListOrEmpty("block_entities");
        for (int i = 0; i < blockEntityTags.size(); i++) {
            blockEntityTags.getCompound(i).ifPresent(blockEntities::add);
        }
        ChunkAccess.PackedTicks ticks = new ChunkAccess.PackedTicks(
                readTicks(tag.getListOrEmpty("block_ticks"), BuiltInRegistries.BLOCK::getValue),
                readTicks(tag.getListOrEmpty("fluid_ticks"), BuiltInRegistries.FLUID::getValue));
        ListTag postProcessingTag = tag.getListOrEmpty("PostProcessing");
        ShortList[] postProcessing = new ShortList[levelHeight.getSectionsCount()];
        for (int i = 0; i < Math.min(postProcessing.length, postProcessingTag.size()); i++) {
            if (postProcessingTag.get(i) instanceof ListTag marks && !marks.isEmpty()) {
                ShortList list = new ShortArrayList(marks.size());
                for (int j = 0; j < marks.size(); j++) {
                    if (marks.get(j) instanceof ShortTag mark) {
                        list.add(mark.value());
                    }
                }
                postProcessing[i] = list;
            }
        }
        // Entities are never read from the tag in this stub, nor are the heightmaps, structures
        // and other fields that Minecraft's parse restores.
        return new SerializableChunkData(containerFactory, pos, tag.getIntOr("yPos", levelHeight.getMinSectionY()),
                tag.getLongOr("LastUpdate", 0L), status, ticks, postProcessing, sectionData, List.of(), blockEntities);
    }

    /** Builds the chunk and queues its saved light: a full chunk comes back wrapped as an imposter proto chunk. */
    public ProtoChunk read(ServerLevel level, PoiManager poiManager, RegionStorageInfo regionInfo, ChunkPos pos) {
        // poiManager and regionInfo go unused in this stub; Minecraft's read checks points of
        // interest against each loaded section.
        if (!pos.equals(chunkPos)) {
            LOGGER.error("Chunk file at {} is in the wrong location; relocating. (Expected {}, got {})", pos, pos, chunkPos);
        }
        LevelChunkSection[] sections = new LevelChunkSection[level.getSectionsCount()];
        LevelLightEngine lightEngine = level.getChunkSource().getLightEngine();
        for (SectionData section : sectionData) {
            SectionPos sectionPos = SectionPos.of(pos, section.y());
            int index = level.getSectionIndexFromSectionY(section.y());
            if (section.chunkSection() != null && index >= 0 && index < sections.length) {
                sections[index] = section.chunkSection();
            }
            if (section.blockLight() != null) {
                lightEngine.queueSectionData(LightLayer.BLOCK, sectionPos, section.blockLight());
            }
            if (section.skyLight() != null) {
                lightEngine.queueSectionData(LightLayer.SKY, sectionPos, section.skyLight());
            }
        }
        ProtoChunk result;
        if (chunkStatus == ChunkStatus.FULL) {
            // Upgrade data is always empty here. Saved ticks are also unpacked against the current
            // game time at once, whereas Minecraft's level chunk keeps them packed until the chunk
            // is registered in the level.
            LevelChunk chunk = new LevelChunk(level, pos, UpgradeData.EMPTY, sections,
                    postLoadChunk(level, entities, blockEntities));
            for (SavedTick<Block> tick : packedTicks.blocks()) {
                chunk.getBlockTicks().schedule(tick.unpack(level.getGameTime(), level.nextSubTickCount()));
            }
            for (SavedTick<Fluid> tick : packedTicks.fluids()) {
                chunk.getFluidTicks().schedule(tick.unpack(level.getGameTime(), level.nextSubTickCount()));
            }
            result = new ImposterProtoChunk(chunk, true);
        } else {
            ProtoChunkTicks<Block> blockTicks = new ProtoChunkTicks<>();
            blockTicks.scheduledTicks().addAll(packedTicks.blocks());
            ProtoChunkTicks<Fluid> fluidTicks = new ProtoChunkTicks<>();
            fluidTicks.scheduledTicks().addAll(packedTicks.fluids());
            ProtoChunk proto = new ProtoChunk(pos, UpgradeData.EMPTY, sections, blockTicks, fluidTicks, level,
                    containerFactory, null);
            proto.setPersistedStatus(chunkStatus);
            for (CompoundTag blockEntity : blockEntities) {
                proto.setBlockEntityNbt(blockEntity);
            }
            result = proto;
        }
        for (int i = 0; i < postProcessingSections.length; i++) {
            if (postProcessingSections[i] != null) {
                result.addPackedPostProcess(postProcessingSections[i], i);
            }
        }
        return result;
    }
}

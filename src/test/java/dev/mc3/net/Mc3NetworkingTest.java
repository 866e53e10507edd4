/*
 * Sends every clientbound payload and the serverbound resync request through their registered
 * codecs and checks that a copy equal in content comes back, with positions at the coordinate
 * limits and null, absent, uniform and packed light all present. A second test feeds the decoders
 * an oversized count, a light level above 15 and a short light array, and the constructor a local
 * index past 0xfff, expecting IllegalArgumentException each time. assertSameContent walks records,
 * lists, byte arrays and light layers recursively, because array components would otherwise
 * compare by identity.
 */
package dev.mc3.net;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import dev.mc3.api.cube.CubePos;
import dev.mc3.net.payload.CompactLightLayer;
import dev.mc3.net.payload.CubeBlockEntityData;
import dev.mc3.net.payload.CubeBlockEntityUpdatePayload;
import dev.mc3.net.payload.CubeBlockUpdatesPayload;
import dev.mc3.net.payload.CubeLightPayload;
import dev.mc3.net.payload.CubeLightV2Payload;
import dev.mc3.net.payload.CubeResyncRequestPayload;
import dev.mc3.net.payload.CubeWithLightPayload;
import dev.mc3.net.payload.CubeWithLightV2Payload;
import dev.mc3.net.payload.CubicLevelConfigPayload;
import dev.mc3.net.payload.ForgetCubePayload;
import dev.mc3.net.payload.ForgetCubesPayload;
import dev.mc3.net.payload.VoxyIngestPayload;

import io.netty.buffer.Unpooled;

import java.lang.reflect.RecordComponent;
import java.util.List;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.chunk.DataLayer;

import org.junit.jupiter.api.Test;

class Mc3NetworkingTest {
    /**
     * Together the two positions cover the lowest x and the highest y a cube may have.
     */
    private static final CubePos LOW = CubePos.of(CubePos.MIN_COORDINATE, -3, 17);
    private static final CubePos HIGH = CubePos.of(5, CubePos.MAX_COORDINATE, -1);

    @Test
    void everyPayloadReadsBackThroughItsRegisteredCodec() throws Exception {
        Mc3Networking.init();
        // These bytes are not a real section; the codecs only have to return them unchanged.
        byte[] section = {3, 1, 4, 1, 5, 9, 2, 6};
        byte[] nibbles = new byte[CompactLightLayer.LAYER_BYTES];
        for (int i = 0; i < nibbles.length; i++) {
            // (byte) (i * 7) wraps, e.g. i = 37 gives 259, stored as 3, so the layer varies and
            // stays packed rather than uniform.
            nibbles[i] = (byte) (i * 7);
        }
        CompoundTag tag = new CompoundTag();
        tag.putString("id", "minecraft:chest");
        tag.putInt("slots", 27);
        Identifier chest = Identifier.fromNamespaceAndPath("minecraft", "chest");
        List<CubeBlockEntityData> blockEntities = List.of(
                new CubeBlockEntityData((byte) 0xf3, (byte) 15, chest, tag),
                new CubeBlockEntityData((byte) 0, (byte) 0, chest, null));
        CompactLightLayer uniform = CompactLightLayer.from(new DataLayer(15));
        CompactLightLayer packed = CompactLightLayer.packed(nibbles);
        // An all-15 DataLayer compacts to UNIFORM, while the varied nibbles stay packed.
        assertEquals(CompactLightLayer.Kind.UNIFORM, uniform.kind());

        // The list includes null light arrays and a null tag and identifier, so optional fields
        // are covered in both forms.
        List<CustomPacketPayload> clientbound = List.of(
                new CubicLevelConfigPayload(Identifier.fromNamespaceAndPath("mc3", "deep"), 7),
                new CubeWithLightPayload(LOW, section, blockEntities, nibbles, null),
                new CubeWithLightV2Payload(HIGH, section, blockEntities, uniform, packed),
                new CubeLightPayload(LOW, null, nibbles),
                new CubeLightV2Payload(HIGH, CompactLightLayer.absent(), packed),
                new ForgetCubePayload(LOW),
                new ForgetCubesPayload(List.of(LOW, HIGH)),
                new CubeBlockUpdatesPayload(HIGH, List.of(
                        new CubeBlockUpdatesPayload.BlockUpdate((short) 0xfff, 70_000),
                        new CubeBlockUpdatesPayload.BlockUpdate((short) 0, 0))),
                new CubeBlockEntityUpdatePayload(LOW, (short) 0x123, chest, tag),
                new CubeBlockEntityUpdatePayload(LOW, (short) 0xfff, null, null),
                new VoxyIngestPayload(HIGH, section, packed, uniform));
        for (CustomPacketPayload payload : clientbound) {
            assertSameContent(payload, PayloadTypeRegistry.clientboundPlay().roundTrip(payload));
        }
        // The resync request is the one serverbound payload, so it goes through the serverbound
        // registry.
        CubeResyncRequestPayload resync = new CubeResyncRequestPayload(List.of(HIGH, LOW));
        assertSameContent(resync, PayloadTypeRegistry.serverboundPlay().roundTrip(resync));
    }

    @Test
    void codecsRejectWhatTheWireMustNotCarry() {
        FriendlyByteBuf tooMany = new FriendlyByteBuf(Unpooled.buffer());
        // Only the count is written, with no positions after it, so the exception has to come from
        // the count check before any entry is read.
        tooMany.writeVarInt(CubeResyncRequestPayload.MAX_CUBES + 1);
        assertThrows(IllegalArgumentException.class, () -> CubeResyncRequestPayload.CODEC.decode(tooMany));

        FriendlyByteBuf brightUniform = new FriendlyByteBuf(Unpooled.buffer());
        // The UNIFORM kind ordinal followed by level 16, one above the largest nibble value 15.
        brightUniform.writeByte(CompactLightLayer.Kind.UNIFORM.ordinal());
        brightUniform.writeByte(16);
        assertThrows(IllegalArgumentException.class, () -> CompactLightLayer.read(brightUniform));

        FriendlyByteBuf shortLight = new FriendlyByteBuf(Unpooled.buffer());
        // A position, a present flag, then a 100-byte array, which is too short for a full layer.
        LOW.write(shortLight);
        shortLight.writeBoolean(true);
        shortLight.writeByteArray(new byte[100]);
        assertThrows(IllegalArgumentException.class, () -> CubeLightPayload.CODEC.decode(shortLight));

        // 0x1000 is one past 0xfff, the largest index the round trip accepted.
        assertThrows(IllegalArgumentException.class,
                () -> new CubeBlockEntityUpdatePayload(LOW, (short) 0x1000, null, null));
    }

    /** Records compared component by component, arrays and light layers by content. */
    private static void assertSameContent(Object expected, Object actual) throws Exception {
        // When either side is null they are compared directly, so null matches only null.
        if (expected == null || actual == null) {
            assertEquals(expected, actual);
        } else if (expected instanceof Record) {
            // The classes must match before the components are read through their accessors and
            // compared one by one.
            assertEquals(expected.getClass(), actual.getClass());
            for (RecordComponent component : expected.getClass().getRecordComponents()) {
                assertSameContent(component.getAccessor().invoke(expected), component.getAccessor().invoke(actual));
            }
        } else if (expected instanceof byte[] bytes) {
            assertArrayEquals(bytes, (byte[]) actual);
        } else if (expected instanceof CompactLightLayer layer) {
            assertEquals(layer.kind(), ((CompactLightLayer) actual).kind());
            // Layers are compared by kind and by their expanded legacy bytes.
            assertArrayEquals(layer.toLegacyBytes(), ((CompactLightLayer) actual).toLegacyBytes());
        } else if (expected instanceof List<?> list) {
            assertEquals(list.size(), ((List<?>) actual).size());
            for (int i = 0; i < list.size(); i++) {
                // Elements are compared pairwise in order, after the sizes have matched.
                assertSameContent(list.get(i), ((List<?>) actual).get(i));
            }
        } else {
            // Anything that is not a record, byte array, light layer or list falls back to equals.
            assertEquals(expected, actual);
        }
    }
}

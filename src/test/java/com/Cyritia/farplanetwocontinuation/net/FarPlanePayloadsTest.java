/*
 * Checks the mod's network payloads using the codecs FarPlanePayloads.register puts into Fabric's
 * play payload registries. It covers a round trip for every payload, an older Hello that lacks its
 * trailing fields, and the size limits enforced on decode. roundTrip looks up a codec by the
 * payload's type id in the registry for its direction, encodes into a fresh buffer, and then
 * decodes a copy of only the written bytes. decode instead hands a hand-built buffer straight to a
 * registered codec. Registration runs once before all tests, and every codec lookup here depends
 * on it.
 */
package com.Cyritia.farplanetwocontinuation.net;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.handler.codec.DecoderException;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class FarPlanePayloadsTest {
    private static final Identifier OVERWORLD = Identifier.withDefaultNamespace("overworld");

    @BeforeAll
    static void register() {
        FarPlanePayloads.register();
    }

    /** Encodes through the codec registered for the payload's direction and decodes the bytes back. */
    private static <T extends CustomPacketPayload> T roundTrip(PayloadTypeRegistry<FriendlyByteBuf> direction, T payload) {
        // The codec is found by id in the given direction's registry, so a round trip also shows
        // that the payload is registered for that direction.
        StreamCodec<? super FriendlyByteBuf, T> codec = direction.codec(payload.type().id());
        FriendlyByteBuf buf = new FriendlyByteBuf();
        codec.encode(buf, payload);
        // Decoding from a new buffer that wraps only the readable bytes means the decoder sees
        // exactly what was encoded, with no reader position left over from the encode.
        return codec.decode(new FriendlyByteBuf(io.netty.buffer.Unpooled.wrappedBuffer(buf.readableArray())));
    }

    private static <T extends CustomPacketPayload> T decode(PayloadTypeRegistry<FriendlyByteBuf> direction, CustomPacketPayload.Type<T> type, FriendlyByteBuf buf) {
        StreamCodec<? super FriendlyByteBuf, T> codec = direction.codec(type.id());
        return codec.decode(buf);
    }

    @Test
    void everyPayloadRoundTripsThroughItsRegisteredCodec() {
        PayloadTypeRegistry<FriendlyByteBuf> toClient = PayloadTypeRegistry.clientboundPlay();
        PayloadTypeRegistry<FriendlyByteBuf> toServer = PayloadTypeRegistry.serverboundPlay();
        assertEquals(new FarPlanePayloads.Hello(12, true, 300000, 2, true, 64),
                roundTrip(toClient, new FarPlanePayloads.Hello(12, true, 300000, 2, true, 64)));

        // Seven ints go in but only the first six come back, so a trailing partial entry in the
        // request is not carried over.
        FarPlanePayloads.TileRequest tiles = roundTrip(toServer, new FarPlanePayloads.TileRequest(new int[] {5, -3, 7, 0, 1, 2, 9}));
        assertArrayEquals(new int[] {5, -3, 7, 0, 1, 2}, tiles.requests());

        FarPlanePayloads.TileDataPayload tile = roundTrip(toClient, new FarPlanePayloads.TileDataPayload(OVERWORLD, 3, -4, 8, new byte[] {1, 2, 3}));
        assertEquals(OVERWORLD, tile.dimension());
        assertArrayEquals(new int[] {3, -4, 8}, new int[] {tile.level(), tile.x(), tile.z()});
        assertArrayEquals(new byte[] {1, 2, 3}, tile.data());

        // Long.MIN_VALUE checks that the full 64-bit range of the packed chunk positions survives
        // the round trip.
        FarPlanePayloads.DetailDirty dirty = roundTrip(toClient, new FarPlanePayloads.DetailDirty(OVERWORLD, new long[] {Long.MIN_VALUE, 42}));
        assertArrayEquals(new long[] {Long.MIN_VALUE, 42}, dirty.chunks());

        // The request is sent with urgency 250 and comes back as 100, so urgency is capped at 100
        // on the way through.
        FarPlanePayloads.DetailRequest detail = roundTrip(toServer, new FarPlanePayloads.DetailRequest(new int[] {1, 2, 3}, true, 250));
        assertArrayEquals(new int[] {1, 2, 3}, detail.requests());
        assertTrue(detail.generate());
        assertEquals(100, detail.urgency());

        // 300000 bytes is well above the 64 KiB limit that tile data has below, but under the 512
        // KiB limit for detail data.
        FarPlanePayloads.DetailDataPayload detailData = roundTrip(toClient, new FarPlanePayloads.DetailDataPayload(OVERWORLD, 1, 6, -6, new byte[300_000]));
        assertEquals(300_000, detailData.data().length);

        // ClearCache decodes to the very same singleton, so identity comparisons against INSTANCE
        // still hold after networking.
        assertSame(FarPlanePayloads.ClearCache.INSTANCE, roundTrip(toServer, FarPlanePayloads.ClearCache.INSTANCE));
        assertFalse(roundTrip(toClient, new FarPlanePayloads.CacheCleared(false)).cleared());
    }

    @Test
    void helloWithoutTrailingFieldsDecodesAsDetailOff() {
        FriendlyByteBuf buf = new FriendlyByteBuf();
        // Only the four leading fields are written; the decoded Hello is expected to fill in false
        // and 0 for the missing fields, which leaves detail off.
        buf.writeVarInt(12).writeBoolean(true).writeVarInt(4096).writeVarInt(1);
        FarPlanePayloads.Hello hello = decode(PayloadTypeRegistry.clientboundPlay(), FarPlanePayloads.Hello.TYPE, buf);
        assertEquals(new FarPlanePayloads.Hello(12, true, 4096, 1, false, 0), hello);
    }

    @Test
    void decodeRefusesOversizedBatchesAndArrays() {
        // Each buffer below holds a count or an array that is just over its limit, and the codec
        // must throw DecoderException: here a TileRequest count of 65.
        FriendlyByteBuf tiles = new FriendlyByteBuf().writeVarInt(65);
        assertThrows(DecoderException.class, () -> decode(PayloadTypeRegistry.serverboundPlay(), FarPlanePayloads.TileRequest.TYPE, tiles));

        // DetailRequest reads a boolean and a byte before its count, so those come first, followed
        // by a count of 65.
        FriendlyByteBuf details = new FriendlyByteBuf().writeBoolean(false).writeByte(0).writeVarInt(65);
        assertThrows(DecoderException.class, () -> decode(PayloadTypeRegistry.serverboundPlay(), FarPlanePayloads.DetailRequest.TYPE, details));

        // A DetailDirty list of 2049 chunks is refused.
        FriendlyByteBuf dirty = new FriendlyByteBuf().writeIdentifier(OVERWORLD).writeVarInt(2049);
        assertThrows(DecoderException.class, () -> decode(PayloadTypeRegistry.clientboundPlay(), FarPlanePayloads.DetailDirty.TYPE, dirty));

        // Tile data one byte over 64 KiB is refused, after the dimension and three position ints.
        FriendlyByteBuf tile = new FriendlyByteBuf().writeIdentifier(OVERWORLD).writeVarInt(0).writeVarInt(0).writeVarInt(0)
                .writeByteArray(new byte[64 * 1024 + 1]);
        assertThrows(DecoderException.class, () -> decode(PayloadTypeRegistry.clientboundPlay(), FarPlanePayloads.TileDataPayload.TYPE, tile));

        // Detail data one byte over 512 KiB is refused.
        FriendlyByteBuf detail = new FriendlyByteBuf().writeIdentifier(OVERWORLD).writeVarInt(1).writeVarInt(0).writeVarInt(0)
                .writeByteArray(new byte[512 * 1024 + 1]);
        assertThrows(DecoderException.class, () -> decode(PayloadTypeRegistry.clientboundPlay(), FarPlanePayloads.DetailDataPayload.TYPE, detail));
    }
}

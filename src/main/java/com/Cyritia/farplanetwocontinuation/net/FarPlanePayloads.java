/*
 * Defines the mod's custom play-phase packets as records, each pairing a Type in the
 * farplanetwocontinuation namespace with a StreamCodec built from its private write and static
 * read methods. Each write must emit fields in exactly the order its read consumes them. The read
 * side bounds every variable-length field before allocating: request and changed-chunk counts are
 * checked against the class constants, and byte arrays are capped at 64 KiB for tiles and 512 KiB
 * for detail. register() binds five types to the clientbound and three to the serverbound play
 * registry.
 */
package com.Cyritia.farplanetwocontinuation.net;

import io.netty.handler.codec.DecoderException;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Custom-payload definitions for the server<->client traffic.
 *
 * <ul>
 *   <li>{@link Hello}: server -> client, carries server options + protocol version.</li>
 *   <li>{@link TileRequest} / {@link TileDataPayload}: client -> server pull, server -> client data.</li>
 *   <li>{@link DetailRequest} / {@link DetailDataPayload}: client -> server pull, server -> client data.</li>
 *   <li>{@link DetailDirty}: server -> client list of changed chunks.</li>
 *   <li>{@link ClearCache} / {@link CacheCleared}: client -> server request, server -> client reply.</li>
 * </ul>
 */
public final class FarPlanePayloads {
    /**
     * Not instantiable; the class only holds nested types, constants and static methods.
     */
    private FarPlanePayloads() {}

    /**
     * Every Type here is built from this namespace, so each path string must be unique within the
     * class.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("farplanetwocontinuation", path);
    }

    /** Server -> client handshake. */
    public record Hello(int protocol, boolean enabled, int maxDistance, int minLevel,
                        boolean detailEnabled, int detailMaxRadiusChunks) implements CustomPacketPayload {
        public static final Type<Hello> TYPE = new Type<>(id("hello"));
        /**
         * CustomPacketPayload.codec takes an encoder of (payload, buf) and a decoder of buf, so
         * the private instance write and the static read are adapted through a lambda and a method
         * reference.
         */
        public static final StreamCodec<FriendlyByteBuf, Hello> CODEC = CustomPacketPayload.codec(
                (payload, buf) -> payload.write(buf),
                Hello::read);

        /**
         * Wire order is varint, boolean, varint, varint, boolean, varint; read consumes the last
         * two only if bytes remain, so any further fields can only be appended after them.
         */
        private void write(FriendlyByteBuf buf) {
            buf.writeVarInt(this.protocol);
            buf.writeBoolean(this.enabled);
            buf.writeVarInt(this.maxDistance);
            buf.writeVarInt(this.minLevel);
            buf.writeBoolean(this.detailEnabled);
            buf.writeVarInt(this.detailMaxRadiusChunks);
        }

        private static Hello read(FriendlyByteBuf buf) {
            int protocol = buf.readVarInt();
            boolean enabled = buf.readBoolean();
            int distance = buf.readVarInt();
            int minLevel = buf.readVarInt();
            // Trailing fields: tolerate their absence.
            boolean detailEnabled = buf.isReadable() && buf.readBoolean();
            // When the buffer ends after minLevel, the && above short-circuits without reading, so
            // the result has detailEnabled false and detailMaxRadiusChunks 0; if only the boolean
            // follows, the radius still defaults to 0.
            int detailRadius = buf.isReadable() ? buf.readVarInt() : 0;
            return new Hello(protocol, enabled, distance, minLevel, detailEnabled, detailRadius);
        }

        @Override
        public Type<Hello> type() {
            return TYPE;
        }
    }

    /** Hard cap on the tile requests one packet may carry; larger batches are rejected at decode time. */
    public static final int MAX_REQUESTS_PER_PACKET = 64;

    /** Client -> server tile pull. Positions are packed triples. */
    public record TileRequest(int[] requests) implements CustomPacketPayload {
        public static final Type<TileRequest> TYPE = new Type<>(id("tile_request"));
        public static final StreamCodec<FriendlyByteBuf, TileRequest> CODEC = CustomPacketPayload.codec(
                (payload, buf) -> payload.write(buf),
                TileRequest::read);

        private void write(FriendlyByteBuf buf) {
            // Only whole triples are sent: a 7-element array gives count 2 and the loop writes
            // indexes 0 to 5, dropping the last int. This side writes any count, but read rejects
            // more than MAX_REQUESTS_PER_PACKET, so callers must split larger batches.
            int count = this.requests.length / 3;
            buf.writeVarInt(count);
            for (int i = 0; i < count * 3; i++) buf.writeVarInt(this.requests[i]);
        }

        private static TileRequest read(FriendlyByteBuf buf) {
            int count = buf.readVarInt();
            // The bound is checked before allocating, so a negative or oversized count fails with
            // DecoderException instead of sizing the array; the largest accepted array is 64 * 3 =
            // 192 ints, and a count of 0 yields an empty one.
            if (count < 0 || count > MAX_REQUESTS_PER_PACKET) {
                throw new io.netty.handler.codec.DecoderException("Too many tile requests: " + count);
            }
            int[] requests = new int[count * 3];
            for (int i = 0; i < requests.length; i++) requests[i] = buf.readVarInt();
            return new TileRequest(requests);
        }

        @Override
        public Type<TileRequest> type() {
            return TYPE;
        }
    }

    /** Server -> client tile response; {@code data} is at most 64 KiB. */
    public record TileDataPayload(Identifier dimension, int level, int x, int z,
                                  byte[] data) implements CustomPacketPayload {
        public static final Type<TileDataPayload> TYPE = new Type<>(id("tile_data"));
        public static final StreamCodec<FriendlyByteBuf, TileDataPayload> CODEC = CustomPacketPayload.codec(
                (payload, buf) -> payload.write(buf),
                TileDataPayload::read);

        /**
         * Identifier first, then level, x and z as varints, then the length-prefixed byte array.
         */
        private void write(FriendlyByteBuf buf) {
            buf.writeIdentifier(this.dimension);
            buf.writeVarInt(this.level);
            buf.writeVarInt(this.x);
            buf.writeVarInt(this.z);
            buf.writeByteArray(this.data);
        }

        /**
         * Java evaluates constructor arguments left to right, so the reads consume fields in write
         * order. readByteArray with 65536 rejects longer arrays while write applies no limit, so
         * senders must keep data within 64 KiB.
         */
        private static TileDataPayload read(FriendlyByteBuf buf) {
            return new TileDataPayload(buf.readIdentifier(), buf.readVarInt(), buf.readVarInt(),
                    buf.readVarInt(), buf.readByteArray(64 * 1024));
        }

        @Override
        public Type<TileDataPayload> type() {
            return TYPE;
        }
    }

    /** Max changed-chunk entries in one dirty packet. */
    public static final int MAX_DIRTY_CHUNKS = 2048;

    /** Server -> client: packed positions of changed chunks in {@code dimension}. */
    public record DetailDirty(Identifier dimension, long[] chunks) implements CustomPacketPayload {
        public static final Type<DetailDirty> TYPE = new Type<>(id("detail_dirty"));
        public static final StreamCodec<FriendlyByteBuf, DetailDirty> CODEC = CustomPacketPayload.codec(
                (payload, buf) -> payload.write(buf),
                DetailDirty::read);

        private void write(FriendlyByteBuf buf) {
            buf.writeIdentifier(this.dimension);
            // The full array length is written; read rejects more than MAX_DIRTY_CHUNKS, so
            // senders must split larger sets. Each entry is a fixed 8-byte long, not a varint.
            buf.writeVarInt(this.chunks.length);
            for (long chunk : this.chunks) {
                buf.writeLong(chunk);
            }
        }

        private static DetailDirty read(FriendlyByteBuf buf) {
            Identifier dimension = buf.readIdentifier();
            int count = buf.readVarInt();
            // Checked before allocating, which caps the array at 2048 longs (16 KiB); a count of 0
            // is accepted and gives an empty list.
            if (count < 0 || count > MAX_DIRTY_CHUNKS) {
                throw new io.netty.handler.codec.DecoderException("Too many changed chunks: " + count);
            }
            long[] chunks = new long[count];
            for (int i = 0; i < count; i++) {
                chunks[i] = buf.readLong();
            }
            return new DetailDirty(dimension, chunks);
        }

        @Override
        public Type<DetailDirty> type() {
            return TYPE;
        }
    }

    /** Max detail requests in one packet. */
    public static final int MAX_DETAIL_REQUESTS_PER_PACKET = 64;

    /**
     * Client -> server detail pull. {@code requests} are packed triples; {@code generate} opts into
     * server-side generation; {@code urgency} is clamped to 0..100 on the wire.
     */
    public record DetailRequest(int[] requests, boolean generate, int urgency) implements CustomPacketPayload {
        public static final Type<DetailRequest> TYPE = new Type<>(id("detail_request"));
        public static final StreamCodec<FriendlyByteBuf, DetailRequest> CODEC = CustomPacketPayload.codec(
                (payload, buf) -> payload.write(buf),
                DetailRequest::read);

        /**
         * Writes generate, then urgency as one byte, then the triple count and its ints, with the
         * same whole-triple truncation as TileRequest. An urgency of 250 is sent as 100 and -5 as
         * 0.
         */
        private void write(FriendlyByteBuf buf) {
            buf.writeBoolean(this.generate);
            buf.writeByte(Math.clamp(this.urgency, 0, 100));
            int count = this.requests.length / 3;
            buf.writeVarInt(count);
            for (int i = 0; i < count * 3; i++) buf.writeVarInt(this.requests[i]);
        }

        private static DetailRequest read(FriendlyByteBuf buf) {
            boolean generate = buf.readBoolean();
            // readUnsignedByte yields 0 to 255, so a byte above 100 from any sender becomes 100
            // here; the lower bound can never apply.
            int urgency = Math.clamp(buf.readUnsignedByte(), 0, 100);
            int count = buf.readVarInt();
            // The cap is MAX_DETAIL_REQUESTS_PER_PACKET triples (64), checked before allocation, so
            // at most 192 ints are allocated.
            if (count < 0 || count > MAX_DETAIL_REQUESTS_PER_PACKET) {
                throw new io.netty.handler.codec.DecoderException("Too many detail requests: " + count);
            }
            int[] requests = new int[count * 3];
            for (int i = 0; i < requests.length; i++) requests[i] = buf.readVarInt();
            return new DetailRequest(requests, generate, urgency);
        }

        @Override
        public Type<DetailRequest> type() {
            return TYPE;
        }
    }

    /** Server -> client detail response; {@code data} is at most 512 KiB. */
    public record DetailDataPayload(Identifier dimension, int level, int x, int z,
                                    byte[] data) implements CustomPacketPayload {
        public static final Type<DetailDataPayload> TYPE = new Type<>(id("detail_data"));
        public static final StreamCodec<FriendlyByteBuf, DetailDataPayload> CODEC = CustomPacketPayload.codec(
                (payload, buf) -> payload.write(buf),
                DetailDataPayload::read);

        /**
         * Same layout as TileDataPayload; only the decode size limit differs.
         */
        private void write(FriendlyByteBuf buf) {
            buf.writeIdentifier(this.dimension);
            buf.writeVarInt(this.level);
            buf.writeVarInt(this.x);
            buf.writeVarInt(this.z);
            buf.writeByteArray(this.data);
        }

        /**
         * The byte-array limit is 512 * 1024 = 524288 bytes, so senders must keep detail data
         * within that.
         */
        private static DetailDataPayload read(FriendlyByteBuf buf) {
            return new DetailDataPayload(buf.readIdentifier(), buf.readVarInt(), buf.readVarInt(),
                    buf.readVarInt(), buf.readByteArray(512 * 1024));
        }

        @Override
        public Type<DetailDataPayload> type() {
            return TYPE;
        }
    }

    /** Client -> server: empty request to clear the cache. */
    public record ClearCache() implements CustomPacketPayload {
        public static final ClearCache INSTANCE = new ClearCache();
        public static final Type<ClearCache> TYPE = new Type<>(id("clear_cache"));
        /**
         * StreamCodec.unit writes no bytes and decodes to this shared instance, so the packet
         * carries only its id.
         */
        public static final StreamCodec<FriendlyByteBuf, ClearCache> CODEC = StreamCodec.unit(INSTANCE);

        @Override
        public Type<ClearCache> type() {
            return TYPE;
        }
    }

    /** Server -> client reply to {@link ClearCache}. */
    public record CacheCleared(boolean cleared) implements CustomPacketPayload {
        public static final Type<CacheCleared> TYPE = new Type<>(id("cache_cleared"));
        public static final StreamCodec<FriendlyByteBuf, CacheCleared> CODEC = CustomPacketPayload.codec(
                (payload, buf) -> payload.write(buf),
                CacheCleared::read);

        /**
         * One boolean is the whole body.
         */
        private void write(FriendlyByteBuf buf) {
            buf.writeBoolean(this.cleared);
        }

        private static CacheCleared read(FriendlyByteBuf buf) {
            return new CacheCleared(buf.readBoolean());
        }

        @Override
        public Type<CacheCleared> type() {
            return TYPE;
        }
    }

    /**
     * Must run before any of these payloads is sent or received, since Fabric encodes and decodes
     * only registered types. Direction decides who may send each one: Hello, TileDataPayload,
     * CacheCleared, DetailDataPayload and DetailDirty go server to client, and DetailRequest,
     * TileRequest and ClearCache go client to server.
     */
    public static void register() {
        PayloadTypeRegistry.clientboundPlay().register(Hello.TYPE, Hello.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(TileDataPayload.TYPE, TileDataPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(CacheCleared.TYPE, CacheCleared.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(DetailDataPayload.TYPE, DetailDataPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(DetailDirty.TYPE, DetailDirty.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(DetailRequest.TYPE, DetailRequest.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(TileRequest.TYPE, TileRequest.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(ClearCache.TYPE, ClearCache.CODEC);
    }
}

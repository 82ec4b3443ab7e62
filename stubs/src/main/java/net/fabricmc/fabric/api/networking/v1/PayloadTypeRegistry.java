// Stand-in for Fabric API's PayloadTypeRegistry: keeps each payload type's codec for the direction it travels and turns payloads into bytes and back.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;

import io.netty.buffer.Unpooled;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import org.jspecify.annotations.Nullable;

public final class PayloadTypeRegistry<B extends FriendlyByteBuf> {
    private static final PayloadTypeRegistry<FriendlyByteBuf> CLIENTBOUND_PLAY = new PayloadTypeRegistry<>();
    private static final PayloadTypeRegistry<FriendlyByteBuf> SERVERBOUND_PLAY = new PayloadTypeRegistry<>();
    private final Map<Identifier, StreamCodec<? super B, ? extends CustomPacketPayload>> codecs = new ConcurrentHashMap<>();

    private PayloadTypeRegistry() {
    }

    public static PayloadTypeRegistry<FriendlyByteBuf> clientboundPlay() {
        return CLIENTBOUND_PLAY;
    }

    public static PayloadTypeRegistry<FriendlyByteBuf> serverboundPlay() {
        return SERVERBOUND_PLAY;
    }

    /** A type is registered once per direction, as in the game. */
    public <T extends CustomPacketPayload> CustomPacketPayload.Type<T> register(CustomPacketPayload.Type<T> type, StreamCodec<? super B, T> codec) {
        if (codecs.putIfAbsent(type.id(), codec) != null) {
            throw new IllegalArgumentException("Packet type " + type.id() + " is already registered");
        }
        return type;
    }

    /** The codec registered for {@code id} in this direction, or null. */
    @SuppressWarnings("unchecked")
    public <T extends CustomPacketPayload> @Nullable StreamCodec<? super B, T> codec(Identifier id) {
        return (StreamCodec<? super B, T>) codecs.get(id);
    }

    /** The packet's bytes: the type's id, then the payload through its codec. */
    @SuppressWarnings("unchecked")
    public <T extends CustomPacketPayload> byte[] encode(T payload) {
        StreamCodec<? super B, T> codec = codec(payload.type().id());
        if (codec == null) {
            throw new EncoderException("Payload type " + payload.type().id() + " is not registered for this direction");
        }
        FriendlyByteBuf buf = new FriendlyByteBuf();
        buf.writeIdentifier(payload.type().id());
        codec.encode((B) buf, payload);
        return buf.readableArray();
    }

    /** Reads a packet written by {@link #encode}; every byte must be used. */
    @SuppressWarnings("unchecked")
    public CustomPacketPayload decode(byte[] bytes) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.wrappedBuffer(bytes));
        Identifier id = buf.readIdentifier();
        StreamCodec<? super B, ? extends CustomPacketPayload> codec = codec(id);
        if (codec == null) {
            throw new DecoderException("Unknown payload type " + id);
        }
        CustomPacketPayload payload = codec.decode((B) buf);
        if (buf.isReadable()) {
            throw new DecoderException(buf.readableBytes() + " bytes left after reading payload " + id);
        }
        return payload;
    }
}

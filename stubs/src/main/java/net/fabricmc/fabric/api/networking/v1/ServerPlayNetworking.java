// Stand-in for Fabric API's ServerPlayNetworking: the server's payload receivers, and sending a payload to a player's client.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public final class ServerPlayNetworking {
    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    private ServerPlayNetworking() {
    }

    /** The receiver runs on the server thread for every payload of this type a client sends; false if one was already registered. */
    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
            PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    /** Whether the player is connected and its client has a receiver for the type. */
    public static boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        return player.connection != null && ClientPlayNetworking.hasReceiver(type.id());
    }

    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        if (player.connection == null) {
            throw new IllegalStateException(player.getName().getString() + " is not connected");
        }
        player.connection.sendPacket(payload);
    }

    /** For the host: whether a receiver for the type is registered. */
    public static boolean hasReceiver(Identifier id) {
        return RECEIVERS.containsKey(id);
    }

    /** For the host, on the server thread: hands a payload decoded from the connection to its receiver; without one it is dropped. */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> void receive(T payload, ServerGamePacketListenerImpl from) {
        PlayPayloadHandler<T> handler = (PlayPayloadHandler<T>) RECEIVERS.get(payload.type().id());
        if (handler != null) {
            handler.receive(payload, new Context(from.getPlayer(), from));
        }
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public record Context(ServerPlayer player, PacketSender responseSender) {
    }
}

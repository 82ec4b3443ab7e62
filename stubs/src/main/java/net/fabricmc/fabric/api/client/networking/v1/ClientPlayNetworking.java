// Stand-in for Fabric API's ClientPlayNetworking: the client's payload receivers, and sending a payload to the server it is connected to.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import org.jspecify.annotations.Nullable;

public final class ClientPlayNetworking {
    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();
    private static volatile @Nullable ClientPacketListener connection;

    private ClientPlayNetworking() {
    }

    /** The receiver runs on the client thread for every payload of this type the server sends; false if one was already registered. */
    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
            PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    /** Whether the client is connected and the server has a receiver for the type. */
    public static boolean canSend(CustomPacketPayload.Type<?> type) {
        return connection != null && ServerPlayNetworking.hasReceiver(type.id());
    }

    public static void send(CustomPacketPayload payload) {
        ClientPacketListener current = connection;
        if (current == null) {
            throw new IllegalStateException("Cannot send " + payload.type().id() + " while not in game");
        }
        current.sendPacket(payload);
    }

    /** For the host: whether a receiver for the type is registered. */
    public static boolean hasReceiver(Identifier id) {
        return RECEIVERS.containsKey(id);
    }

    /** For the host: the connection {@link #send} uses from now on, on joining a server. */
    public static synchronized void connected(ClientPacketListener listener) {
        connection = listener;
    }

    /** For the host: the connection left; {@link #send} has none unless another one has joined since. */
    public static synchronized void disconnected(ClientPacketListener listener) {
        if (connection == listener) {
            connection = null;
        }
    }

    /** For the host, on the client thread: hands a payload decoded from the connection to its receiver; without one it is dropped. */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> void receive(T payload, ClientPacketListener from) {
        PlayPayloadHandler<T> handler = (PlayPayloadHandler<T>) RECEIVERS.get(payload.type().id());
        if (handler != null) {
            handler.receive(payload, new Context(from));
        }
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public record Context(PacketSender responseSender) {
    }
}

// Stand-in for Minecraft's ClientPacketListener: the client end of a player's connection; what arrives is decoded and handled on the client's thread.
package net.minecraft.client.multiplayer;

import java.util.concurrent.Executor;
import java.util.function.BiConsumer;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import org.jspecify.annotations.Nullable;

/**
 * A client plugs in with {@code new ClientPacketListener(clientThread, messages)} and joins a player with
 * {@code server.getPlayerList().placeNewPlayer(player, listener)}: payloads, JOIN and DISCONNECT then run on
 * {@code clientThread}, and chat and action bar lines go to {@code messages} (true for the action bar).
 */
public class ClientPacketListener implements PacketSender {
    private final Executor clientThread;
    private final BiConsumer<Component, Boolean> messages;
    private volatile @Nullable ServerGamePacketListenerImpl server;

    public ClientPacketListener(Executor clientThread, BiConsumer<Component, Boolean> messages) {
        this.clientThread = clientThread;
        this.messages = messages;
    }

    /** Encodes the payload through its serverbound codec and hands the bytes to the server end. */
    @Override
    public void sendPacket(CustomPacketPayload payload) {
        ServerGamePacketListenerImpl current = server;
        if (current == null) {
            throw new IllegalStateException("Not connected");
        }
        current.receive(PayloadTypeRegistry.serverboundPlay().encode(payload));
    }

    /** For the server's player list: the player joined through this connection. */
    public void connected(ServerGamePacketListenerImpl handler) {
        server = handler;
        clientThread.execute(() -> {
            ClientPlayNetworking.connected(this);
            ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(this, this, clientThread);
        });
    }

    /** For the server's player list: the player left. */
    public void disconnected() {
        server = null;
        clientThread.execute(() -> {
            ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(this, clientThread);
            ClientPlayNetworking.disconnected(this);
        });
    }

    /** Bytes from the server end: decoded here, handed to the client's receiver on the client thread. */
    public void receive(byte[] bytes) {
        CustomPacketPayload payload = PayloadTypeRegistry.clientboundPlay().decode(bytes);
        clientThread.execute(() -> ClientPlayNetworking.receive(payload, this));
    }

    public void receiveSystemMessage(Component message, boolean overlay) {
        clientThread.execute(() -> messages.accept(message, overlay));
    }
}

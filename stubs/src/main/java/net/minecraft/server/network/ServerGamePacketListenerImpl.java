// Stand-in for Minecraft's ServerGamePacketListenerImpl: a player's connection on the server, paired with its client end; payloads cross it as bytes.
package net.minecraft.server.network;

import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl implements PacketSender {
    private final MinecraftServer server;
    private final ServerPlayer player;
    private final ClientPacketListener client;

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player, ClientPacketListener client) {
        this.server = server;
        this.player = player;
        this.client = client;
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    public ClientPacketListener client() {
        return client;
    }

    /** Encodes the payload through its clientbound codec and hands the bytes to the client end. */
    @Override
    public void sendPacket(CustomPacketPayload payload) {
        client.receive(PayloadTypeRegistry.clientboundPlay().encode(payload));
    }

    /** A chat line, or with {@code overlay} the action bar text, for the client end. */
    public void sendSystemMessage(Component message, boolean overlay) {
        client.receiveSystemMessage(message, overlay);
    }

    /** Bytes from the client end: decoded here, handed to the server's receiver on the server thread. */
    public void receive(byte[] bytes) {
        CustomPacketPayload payload = PayloadTypeRegistry.serverboundPlay().decode(bytes);
        server.execute(() -> ServerPlayNetworking.receive(payload, this));
    }
}

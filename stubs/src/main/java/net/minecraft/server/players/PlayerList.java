// Stand-in for Minecraft's PlayerList: the players on the server; joining and leaving connect them and fire the connection events.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import org.jspecify.annotations.Nullable;

/** Read and changed on the server thread only; joining and leaving are handed to it. */
public class PlayerList {
    private final MinecraftServer server;
    private final Map<UUID, ServerPlayer> players = new LinkedHashMap<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public List<ServerPlayer> getPlayers() {
        return new ArrayList<>(players.values());
    }

    public @Nullable ServerPlayer getPlayer(UUID id) {
        return players.get(id);
    }

    /** On the server thread: connects the player to its client end, lists it, then JOIN fires on the client and the server. */
    public void placeNewPlayer(ServerPlayer player, ClientPacketListener client) {
        server.execute(() -> {
            ServerGamePacketListenerImpl handler = new ServerGamePacketListenerImpl(server, player, client);
            player.connection = handler;
            players.put(player.getUUID(), player);
            client.connected(handler);
            ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(handler, handler, server);
        });
    }

    /** On the server thread: DISCONNECT fires, then the player is unlisted and its connection closed. */
    public void remove(ServerPlayer player) {
        server.execute(() -> {
            ServerGamePacketListenerImpl handler = player.connection;
            if (handler == null || players.remove(player.getUUID()) == null) {
                return;
            }
            ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(handler, server);
            player.connection = null;
            handler.client().disconnected();
        });
    }

    /** On the server thread, as it stops. */
    public void removeAll() {
        getPlayers().forEach(this::remove);
    }
}

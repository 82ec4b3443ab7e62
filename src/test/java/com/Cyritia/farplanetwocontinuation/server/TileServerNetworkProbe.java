/*
 * Drives TileServer's network handling inside the loader. start boots one shared server for the
 * world directory and registers client receivers that append each arriving payload to RECEIVED.
 * join makes a player at 8, 100, 8, places it with a ClientPacketListener that runs handlers
 * inline, and waits for its Hello. Each public method is invoked by name from
 * TileServerNetworkTest: it sends packets through a client end, then waits with TestServer.await
 * until the expected payloads appear in RECEIVED.
 */
package com.Cyritia.farplanetwocontinuation.server;

import static com.Cyritia.farplanetwocontinuation.server.TestServer.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.Cyritia.farplanetwocontinuation.net.FarPlanePayloads;
import com.Cyritia.farplanetwocontinuation.tile.DetailData;
import com.Cyritia.farplanetwocontinuation.tile.TileData;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.server.players.NameAndId;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;


/**
 * Runs inside the loader (see TileServerNetworkTest): TileServer's network jobs, with stand-in players joined
 * in-process whose client ends record what they receive.
 */
public final class TileServerNetworkProbe {
    /**
     * Keyed by the context's response sender, while Joined.received looks lists up by the
     * ClientPacketListener itself, so the two must be the same object. Concurrent collections are
     * used because receivers append while the test thread reads inside await.
     */
    private static final Map<PacketSender, List<CustomPacketPayload>> RECEIVED = new ConcurrentHashMap<>();
    /**
     * Set once by start and kept for later calls, so players and cache files from earlier tests
     * remain.
     */
    private static MinecraftServer server;

    private TileServerNetworkProbe() {
    }

    /**
     * The synchronized null check means only the first caller's world directory is used; world
     * arguments passed later are ignored.
     */
    private static synchronized void start(Path world) {
        if (server != null) {
            return;
        }
        server = TestServer.server(world);
        List.of(FarPlanePayloads.Hello.TYPE, FarPlanePayloads.TileDataPayload.TYPE, FarPlanePayloads.DetailDataPayload.TYPE,
                FarPlanePayloads.CacheCleared.TYPE, FarPlanePayloads.DetailDirty.TYPE).forEach(TileServerNetworkProbe::record);
    }

    private static <T extends CustomPacketPayload> void record(CustomPacketPayload.Type<T> type) {
        ClientPlayNetworking.registerGlobalReceiver(type, (payload, context) ->
                RECEIVED.computeIfAbsent(context.responseSender(), sender -> new CopyOnWriteArrayList<>()).add(payload));
    }

    private record Joined(ServerPlayer player, ClientPacketListener client) {
        /** What the client end received of one payload class, in order. */
        <T> List<T> received(Class<T> type) {
            // Filters one mixed list by class, keeping arrival order; a client with nothing
            // received yet gives an empty list.
            return RECEIVED.getOrDefault(client, List.of()).stream().filter(type::isInstance).map(type::cast).toList();
        }
    }

    /** A player in the overworld at x 8, z 8, joined with a client end that handles what arrives on the server thread. */
    private static Joined join(Path world, String name, PermissionSet permissions) throws InterruptedException {
        start(world);
        // The permission set decides whether the player may clear the cache, as
        // clearCacheOnlyForOperators checks.
        ServerPlayer player = new ServerPlayer(server, server.overworld(), NameAndId.offline(name), permissions);
        player.teleportTo(server.overworld(), 8, 100, 8, 0, 0);
        // Runnable::run executes each handler at once on the thread that delivers it; chat
        // messages are dropped.
        Joined joined = new Joined(player, new ClientPacketListener(Runnable::run, (message, overlay) -> { }));
        server.getPlayerList().placeNewPlayer(player, joined.client());
        // Waiting for Hello ensures the join is fully handled before any request is sent.
        await(() -> !joined.received(FarPlanePayloads.Hello.class).isEmpty(), "Hello");
        return joined;
    }


    public static void helloOnJoin(Path world) throws InterruptedException {
        FarPlanePayloads.Hello hello = join(world, "hello", PermissionSet.NO_PERMISSIONS).received(FarPlanePayloads.Hello.class).get(0);
        // Compared as a whole record, so a change in any Hello field fails this test.
        assertEquals(new FarPlanePayloads.Hello(12, true, 30_000_000, 0, true, 256), hello);
    }

    public static void tileRequestAnsweredWithTileData(Path world) throws Exception {
        Joined joined = join(world, "tiles", PermissionSet.NO_PERMISSIONS);
        // Level 4 tiles (512 blocks): two refinements and one hole (bit 0x40).
        joined.client().sendPacket(new FarPlanePayloads.TileRequest(new int[] {4, 0, 0, 4, 1, 0, 0x44, 0, 1}));
        // One reply per triple, so exactly three tiles.
        await(() -> joined.received(FarPlanePayloads.TileDataPayload.class).size() == 3, "three tiles");
        for (FarPlanePayloads.TileDataPayload tile : joined.received(FarPlanePayloads.TileDataPayload.class)) {
            assertEquals(Level.OVERWORLD.identifier(), tile.dimension());
            assertEquals(4, tile.level());
            assertEquals(33 * 33, TileData.decode(tile.data()).heights.length);
        }
    }

    public static void detailRequestAnsweredWithDetailData(Path world) throws Exception {
        Joined joined = join(world, "detail", PermissionSet.NO_PERMISSIONS);
        joined.client().sendPacket(new FarPlanePayloads.DetailRequest(new int[] {1, 0, 0}, true, 100));
        await(() -> !joined.received(FarPlanePayloads.DetailDataPayload.class).isEmpty(), "a detail tile");
        FarPlanePayloads.DetailDataPayload tile = joined.received(FarPlanePayloads.DetailDataPayload.class).get(0);
        // The reply carries the requested level and position.
        assertEquals(List.of(1, 0, 0), List.of(tile.level(), tile.x(), tile.z()));
        assertTrue(DetailData.decode(tile.data()).isComplete());
    }

    public static void clearCacheOnlyForOperators(Path world) throws Exception {
        Joined player = join(world, "player", PermissionSet.NO_PERMISSIONS);
        Joined operator = join(world, "operator", PermissionSet.ALL_PERMISSIONS);
        // The first tile request creates this directory, which the check below relies on.
        Path cache = world.resolve("farplanetwocontinuation/minecraft_overworld");
        player.client().sendPacket(new FarPlanePayloads.TileRequest(new int[] {4, 2, 2}));
        await(() -> !player.received(FarPlanePayloads.TileDataPayload.class).isEmpty(), "a tile");
        assertTrue(Files.isDirectory(cache));

        player.client().sendPacket(FarPlanePayloads.ClearCache.INSTANCE);
        await(() -> !player.received(FarPlanePayloads.CacheCleared.class).isEmpty(), "the refusal");
        // A player without permissions gets CacheCleared with false, and the files stay.
        assertFalse(player.received(FarPlanePayloads.CacheCleared.class).get(0).cleared());
        assertTrue(Files.isDirectory(cache));

        operator.client().sendPacket(FarPlanePayloads.ClearCache.INSTANCE);
        await(() -> !operator.received(FarPlanePayloads.CacheCleared.class).isEmpty(), "the clear");
        assertTrue(operator.received(FarPlanePayloads.CacheCleared.class).get(0).cleared());
        // The operator's clear removes the whole dimension directory.
        assertFalse(Files.exists(cache));
    }

    public static void blockChangeSentAsDetailDirty(Path world) throws Exception {
        Joined joined = join(world, "builder", PermissionSet.NO_PERMISSIONS);
        // The command runs with full permissions, independent of the joined player's own.
        assertEquals(List.of("Changed the block at 8, 200, 8"),
                TestServer.command(server, PermissionSet.ALL_PERMISSIONS, "/setblock 8 200 8 stone"));
        // Block 8, 8 lies in chunk 0, 0, so the wait ends when an overworld DetailDirty lists that
        // packed chunk.
        await(() -> joined.received(FarPlanePayloads.DetailDirty.class).stream().anyMatch(dirty ->
                dirty.dimension().equals(Level.OVERWORLD.identifier())
                        && Arrays.stream(dirty.chunks()).anyMatch(chunk -> chunk == ChunkPos.pack(0, 0))), "DetailDirty");
    }

    public static void disconnectDropsTheQueue(Path world) throws Exception {
        Joined first = join(world, "leaving", PermissionSet.NO_PERMISSIONS);
        // 64 level-5 requests at x 100 to 163 and z 50, so any reply from this batch is recognised
        // by z 50.
        int[] requests = new int[64 * 3];
        for (int i = 0; i < 64; i++) {
            requests[i * 3] = 5;
            requests[i * 3 + 1] = 100 + i;
            requests[i * 3 + 2] = 50;
        }
        // The request arrives and the player leaves in the same tick: at most the jobs already started finish.
        TestServer.call(server, () -> {
            first.client().sendPacket(new FarPlanePayloads.TileRequest(requests));
            server.getPlayerList().remove(first.player());
            return null;
        });
        // Rejoining makes a new player and a new client listener, which gets its own list in
        // RECEIVED.
        Joined again = join(world, "leaving", PermissionSet.NO_PERMISSIONS);
        again.client().sendPacket(new FarPlanePayloads.TileRequest(new int[] {5, 0, 60}));
        // The tile at z 60 shows the server has moved past the old batch; the extra second lets
        // late tiles arrive before counting.
        await(() -> again.received(FarPlanePayloads.TileDataPayload.class).stream().anyMatch(tile -> tile.z() == 60), "the new tile");
        Thread.sleep(1000);
        long old = again.received(FarPlanePayloads.TileDataPayload.class).stream().filter(tile -> tile.z() == 50).count();
        // At most 6 of the 64 queued tiles may still show up.
        assertTrue(old <= 6, old + " queued tiles arrived after leaving");
    }
}

/*
 * Joins the client to a MinecraftServer that @BeforeAll starts, through a ClientPacketListener
 * that records each decoded payload in RECEIVED and hands its client work to CLIENT_THREAD.
 * awaitMesh runs that queued work, ticks the client and uploads built meshes until the manager's
 * draw list holds a mesh that passes a test. sent then finds the payload for that mesh's tile, so
 * its size, heights, segments and coverage can be checked against the data sent. The server,
 * player and manager live in static fields shared by all tests. endTileGivesTheFloatingMesh runs
 * last because it moves the player to the End, and sent only matches payloads of the current
 * dimension.
 */
package com.Cyritia.farplanetwocontinuation.client.lod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.Cyritia.farplanetwocontinuation.FarPlaneConstants;
import com.Cyritia.farplanetwocontinuation.OnClientSide;
import com.Cyritia.farplanetwocontinuation.client.FarplanetwocontinuationClient;
import com.Cyritia.farplanetwocontinuation.mixin.client.SpriteContentsAccessor;
import com.Cyritia.farplanetwocontinuation.net.FarPlanePayloads;
import com.Cyritia.farplanetwocontinuation.tile.DetailData;
import com.mojang.blaze3d.platform.NativeImage;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.server.players.NameAndId;
import net.minecraft.util.ARGB;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * The client joined to a stand-in server: the tiles the server sends are handed to the mod's LodManager by its
 * receivers, meshed on its builder threads and uploaded to the stand-in device, and checked against the payloads.
 */
@ExtendWith(OnClientSide.class)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LodMeshTest {
    /**
     * The listener's executor: its tasks run only when awaitMesh polls them on the test thread,
     * which acts as the client thread.
     */
    private static final Queue<Runnable> CLIENT_THREAD = new ConcurrentLinkedQueue<>();
    /**
     * A copy-on-write list lets receive add payloads while sent iterates over them, without a
     * ConcurrentModificationException.
     */
    private static final List<CustomPacketPayload> RECEIVED = new CopyOnWriteArrayList<>();
    private static MinecraftServer server;
    private static ServerPlayer serverPlayer;
    private static Minecraft minecraft;
    private static LodManager manager;

    @BeforeAll
    static void join() throws Exception {
        server = new MinecraftServer(Files.createTempDirectory(Path.of("").toAbsolutePath(), "world"), 12345L);
        server.start();
        minecraft = Minecraft.getInstance();
        manager = FarplanetwocontinuationClient.manager();
        // A small LOD distance and detail ring keep the server's work short.
        manager.config().distant().lodDistance = 2048;
        manager.config().detail().radiusChunks = 4;
        serverPlayer = new ServerPlayer(server, server.overworld(), NameAndId.offline("Player"), PermissionSet.ALL_PERMISSIONS);
        // CLIENT_THREAD::add queues work instead of running it at once, and the chat and overlay
        // sink drops every message.
        server.getPlayerList().placeNewPlayer(serverPlayer, new ClientPacketListener(CLIENT_THREAD::add, (message, overlay) -> {
        }) {
            @Override
            public void receive(byte[] bytes) {
                // The payload is recorded before the mod's receivers see it, so by the time a mesh
                // built from it is drawn, sent can find it.
                RECEIVED.add(PayloadTypeRegistry.clientboundPlay().decode(bytes));
                super.receive(bytes);
            }
        });
        enter(server.overworld(), 8.0, 140.0, 8.0);
    }

    @AfterAll
    static void leave() {
        // Stops the server shared by every test once they have all run.
        server.halt(true);
    }

    /** Puts the player into {@code level} on both sides. */
    private static void enter(ServerLevel level, double x, double y, double z) {
        // The teleport is queued on the server's executor. The client side gets a new player and a
        // ClientLevel with the same dimension, type and sea level, so both sides agree on the
        // dimension that sent matches against.
        server.execute(() -> serverPlayer.teleportTo(level, x, y, z, 0.0F, 0.0F));
        LocalPlayer player = new LocalPlayer();
        player.setPos(x, y, z);
        minecraft.setLevel(new ClientLevel(level.dimension(), level.dimensionType(), level.getSeaLevel()), player);
    }

    /** Runs client ticks (payloads handed over, the manager ticked, built meshes uploaded) until a mesh passes. */
    private static TileMesh awaitMesh(Predicate<TileMesh> wanted) throws InterruptedException {
        // Gives up after two minutes, sleeping 10 ms between rounds.
        for (long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(120); System.nanoTime() < end; Thread.sleep(10)) {
            // Queued payload work runs first, so tiles received since the last round reach the
            // manager before it ticks.
            for (Runnable task; (task = CLIENT_THREAD.poll()) != null; ) {
                task.run();
            }
            minecraft.tick();
            // Meshes finished on the builder threads enter drawList only after this upload.
            manager.uploadBuiltMeshes();
            for (TileMesh mesh : manager.drawList()) {
                if (wanted.test(mesh)) {
                    return mesh;
                }
            }
        }
        // fail throws, and its generic return type lets the call stand as the return value.
        return fail("No mesh arrived");
    }

    /** The last payload of the type received for the mesh's tile in the current dimension. */
    private static byte[] sent(TileMesh mesh, Class<? extends CustomPacketPayload> type) {
        Identifier dimension = minecraft.level.dimension().identifier();
        byte[] data = null;
        for (CustomPacketPayload payload : RECEIVED) {
            // Every payload is scanned and the last match kept, so a tile sent more than once is
            // checked against its newest data. type.isInstance decides whether a rough or a detail
            // payload is wanted.
            if (payload instanceof FarPlanePayloads.TileDataPayload tile && type.isInstance(payload) && tile.dimension().equals(dimension)
                    && tile.level() == mesh.pos.level() && tile.x() == mesh.pos.x() && tile.z() == mesh.pos.z()) {
                data = tile.data();
            } else if (payload instanceof FarPlanePayloads.DetailDataPayload detail && type.isInstance(payload) && detail.dimension().equals(dimension)
                    && detail.level() == mesh.pos.level() && detail.x() == mesh.pos.x() && detail.z() == mesh.pos.z()) {
                data = detail.data();
            }
        }
        assertNotNull(data, "payload for " + mesh.pos);
        return data;
    }

    /** The y of every vertex the mesh uploaded, from the stand-in device's buffer. */
    private static float[] vertexHeights(TileMesh mesh) {
        // Each vertex is ROUGH_VERTEX_SIZE bytes, with its y as a float 4 bytes in, right after x.
        ByteBuffer bytes = mesh.vertices.slice().map(true, false).data().order(ByteOrder.nativeOrder());
        float[] heights = new float[bytes.remaining() / TileMeshBuilder.ROUGH_VERTEX_SIZE];
        for (int i = 0; i < heights.length; i++) {
            heights[i] = bytes.getFloat(i * TileMeshBuilder.ROUGH_VERTEX_SIZE + 4);
        }
        return heights;
    }

    /**
     * Only the first count values are read; tests pass TILE_SAMPLE_COUNT to take the surface
     * vertices, which come before the skirts.
     */
    private static float min(float[] values, int count) {
        float min = Float.MAX_VALUE;
        for (int i = 0; i < count; i++) {
            min = Math.min(min, values[i]);
        }
        return min;
    }

    private static float max(float[] values) {
        // Starts at -Float.MAX_VALUE, because Float.MIN_VALUE is the smallest positive float, not
        // the lowest value.
        float max = -Float.MAX_VALUE;
        for (float value : values) {
            max = Math.max(max, value);
        }
        return max;
    }

    @Test
    void roughTileIsMeshedWithItsHeightBounds() throws Exception {
        TileMesh mesh = awaitMesh(m -> !m.detail);
        // Only checks that a rough payload arrived for the tile.
        sent(mesh, FarPlanePayloads.TileDataPayload.class);
        // 33 x 33 surface vertices plus a skirt row per edge, 28 bytes each, drawn with the shared index buffer.
        assertEquals(TileMeshBuilder.VERTEX_COUNT * TileMeshBuilder.ROUGH_VERTEX_SIZE, mesh.bytes);
        assertEquals(TileMeshBuilder.INDEX_COUNT, mesh.indexCount);
        // The surface spans terrainMinY to maxY; the skirts hang below it, no lower than minY.
        float[] heights = vertexHeights(mesh);
        // The lowest surface vertex must equal terrainMinY exactly, with the skirts left out of
        // the minimum.
        assertEquals(mesh.terrainMinY, min(heights, FarPlaneConstants.TILE_SAMPLE_COUNT));
        assertEquals(mesh.maxY, max(heights));
        // Over all vertices, skirts included, minY is still a lower bound and lies strictly below
        // the surface.
        assertTrue(mesh.minY <= min(heights, heights.length) && mesh.minY < mesh.terrainMinY);
    }

    @Test
    void detailTileCoversTheCellsSent() throws Exception {
        TileMesh mesh = awaitMesh(m -> m.detail);
        DetailData data = DetailData.decode(sent(mesh, FarPlanePayloads.DetailDataPayload.class));
        // side is chunks per tile edge, span cells per chunk edge, and squares the 64-block
        // squares per edge, at least one. For a size of 128: side 8, squares 2, so four coverage
        // bits.
        int side = mesh.chunksPerSide();
        int span = DetailData.CELLS / side;
        int squares = Math.max(1, mesh.pos.size() / 64);
        int perSquare = DetailData.CELLS / squares;
        assertEquals(mesh.pos.size() / 16, side);
        // segments are running quad counts, one slot per group and chunk plus a leading zero. The
        // last entry is the total number of quads, at six indices each.
        assertEquals(TileMesh.GROUPS * side * side + 1, mesh.segments.length);
        assertEquals(mesh.indexCount / 6, mesh.segments[mesh.segments.length - 1]);
        for (int chunk = 0; chunk < side * side; chunk++) {
            int low = Integer.MAX_VALUE;
            int high = Integer.MIN_VALUE;
            for (int cell = 0; cell < span * span; cell++) {
                // Cells are stored in rows DetailData.CELLS wide. With side 4, chunk 5 is in chunk
                // column 1 and chunk row 1, so its cells start span cells right and span rows
                // down.
                int at = chunk % side * span + cell % span + (chunk / side * span + cell / span) * DetailData.CELLS;
                // Missing cells add no runs, and chunkSurfaces holds each top minus one.
                for (int run = 0; run < data.runCounts[at] && !data.isMissing(at); run++) {
                    low = Math.min(low, data.tops[at * DetailData.MAX_RUNS + run] - 1);
                    high = Math.max(high, data.tops[at * DetailData.MAX_RUNS + run] - 1);
                }
            }
            // A chunk with no runs keeps Integer.MAX_VALUE and Integer.MIN_VALUE, and
            // chunkSurfaces must hold those same values.
            assertEquals(low, mesh.chunkSurfaces[chunk * 2], "lowest top of chunk " + chunk);
            assertEquals(high, mesh.chunkSurfaces[chunk * 2 + 1], "highest top of chunk " + chunk);
            // A chunk with columns shows their tops; one without has no quads in any group.
            int upQuads = mesh.segments[TileMesh.GROUP_UP * side * side + chunk + 1] - mesh.segments[TileMesh.GROUP_UP * side * side + chunk];
            assertEquals(low <= high, upQuads > 0, "up faces of chunk " + chunk);
        }
        for (int square = 0; square < squares * squares; square++) {
            boolean whole = true;
            for (int cell = 0; cell < perSquare * perSquare; cell++) {
                whole &= !data.isMissing(square % squares * perSquare + cell % perSquare
                        + (square / squares * perSquare + cell / perSquare) * DetailData.CELLS);
            }
            // Bit square of coverage is set only when no cell in that square is missing.
            assertEquals(whole, (mesh.coverage & 1L << square) != 0, "coverage of square " + square);
        }
        assertEquals(data.isComplete(), mesh.complete);
    }

    @Test
    void blockColoursComeFromSpritePixelsWithTheBiomeTint() {
        BlockLooks.Look grass = BlockLooks.get(Identifier.withDefaultNamespace("grass_block"));
        // The sprite's original image gives the raw pixels to average.
        NativeImage image = ((SpriteContentsAccessor) (Object) grass.top().sprite().contents()).farplane$originalImage();
        long red = 0;
        long green = 0;
        long blue = 0;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                red += ARGB.red(image.getPixel(x, y));
                green += ARGB.green(image.getPixel(x, y));
                blue += ARGB.blue(image.getPixel(x, y));
            }
        }
        int pixels = image.getWidth() * image.getHeight();
        // Each channel is averaged with integer division, so fractions are dropped, and alpha is
        // always 255.
        assertEquals(ARGB.color(255, (int) (red / pixels), (int) (green / pixels), (int) (blue / pixels)), grass.top().average());
        var biomes = minecraft.level.registryAccess().<Biome>lookupOrThrow(Registries.BIOME);
        Holder<Biome> plains = biomes.getOrThrow(Biomes.PLAINS);
        Holder<Biome> snowy = biomes.getOrThrow(Biomes.SNOWY_PLAINS);
        int plainsColor = grass.top().color(grass.state(), plains, 0, 64, 0);
        // Grass is tinted by multiplying its average by the biome's grass colour, so plains and
        // snowy plains give different colours.
        assertEquals(ARGB.multiply(grass.top().average(), plains.value().getGrassColor(0, 0)), plainsColor);
        assertNotEquals(plainsColor, grass.top().color(grass.state(), snowy, 0, 64, 0));
        // Stone has no tint: its colour is its pixels' average wherever it is.
        BlockLooks.Look stone = BlockLooks.get(Identifier.withDefaultNamespace("stone"));
        assertEquals(stone.top().average(), stone.top().color(stone.state(), snowy, 0, 64, 0));
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void endTileGivesTheFloatingMesh() throws Exception {
        // Moves both sides to the End; the meshes that follow come from there.
        enter(server.getLevel(Level.END), 8.0, 100.0, 8.0);
        // A rough End tile is told apart by its floating index count.
        TileMesh mesh = awaitMesh(m -> !m.detail && m.indexCount == TileMeshBuilder.FLOATING_INDEX_COUNT);
        sent(mesh, FarPlanePayloads.TileDataPayload.class);
        // The surface's vertices again underneath, drawn from after the surface, skirts and their reversed copy.
        assertEquals((TileMeshBuilder.VERTEX_COUNT + FarPlaneConstants.TILE_SAMPLE_COUNT) * TileMeshBuilder.ROUGH_VERTEX_SIZE, mesh.bytes);
        assertEquals(TileMeshBuilder.FLOATING_FIRST_INDEX, mesh.firstIndex);
        float[] heights = vertexHeights(mesh);
        // Unlike the plain mesh test, every vertex, underside included, must lie within minY and
        // maxY.
        assertTrue(mesh.minY <= min(heights, heights.length) && max(heights) <= mesh.maxY);
    }
}

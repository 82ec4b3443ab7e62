// Stand-in for Minecraft's client Main: an integrated server on a world folder with the local player joined, ticks and frames on this thread, typed lines from standard input, and what the player sees printed.
package net.minecraft.client.main;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.terraformersmc.modmenu.gui.ModsScreen;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.LockSupport;

import net.caffeinemc.mods.sodium.client.gui.VideoSettingsScreen;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.loader.api.FabricLoader;
import net.irisshaders.iris.api.v0.IrisApi;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.server.players.NameAndId;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import org.joml.Vector4f;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * {@link #main} runs the start; a test drives the same start with {@link #frame}, {@link #handle} and {@link #stop}
 * on the thread the client started on. The lines a player types are listed in the README ("Starting").
 */
public final class Main {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final Minecraft minecraft = Minecraft.getInstance();
    private final LocalPlayer player = new LocalPlayer();
    private final MinecraftServer server;
    private final ServerPlayer serverPlayer;
    private final PrintStream out;
    /** Work handed to the client thread: payloads, messages, the player's arrival after a teleport. */
    private final Queue<Runnable> clientTasks = new ConcurrentLinkedQueue<>();
    /** Payloads received, by type, for the stats. */
    private final Map<String, Integer> received = new TreeMap<>();
    /** The chunks the client level was given. */
    private final Set<Long> fed = new HashSet<>();
    private @Nullable String shownScreen;
    private boolean running = true;

    /** Starts the integrated server on {@code world} and joins the local player, its owner and an operator, at the overworld's spawn. */
    public Main(Path world, long seed, PrintStream out) {
        this.out = out;
        server = new MinecraftServer(world, seed);
        NameAndId profile = NameAndId.offline("Player");
        server.setSingleplayerOwner(profile);
        server.start();
        serverPlayer = new ServerPlayer(server, server.overworld(), profile, PermissionSet.ALL_PERMISSIONS);
        travel(Level.OVERWORLD, 0.5, Double.NaN, 0.5);
        server.getPlayerList().placeNewPlayer(serverPlayer, new ClientPacketListener(clientTasks::add,
                (message, overlay) -> out.println((overlay ? "[overlay] " : "[chat] ") + message.getString())) {
            @Override
            public void receive(byte[] bytes) {
                String type = PayloadTypeRegistry.clientboundPlay().decode(bytes).type().id().toString();
                synchronized (received) {
                    received.merge(type, 1, Integer::sum);
                }
                super.receive(bytes);
            }
        });
    }

    /** Arguments: the world folder, then the seed (default: the one the world was made with, or a random one). */
    public static void main(String[] args) throws IOException {
        if (args.length < 1 || args.length > 2) {
            LOGGER.error("Usage: <world folder> [seed]");
            return;
        }
        Path world = Files.createDirectories(Path.of(args[0]));
        Main main = new Main(world, net.minecraft.server.Main.seed(world, args), System.out);
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (IOException e) {
                LOGGER.error("Could not read the input", e);
            }
            lines.add("quit");
        }, "Client input");
        reader.setDaemon(true);
        reader.start();
        main.out.println("Joined " + world + " as Player; type lines (see the README), quit to leave");
        while (main.running) {
            long next = System.nanoTime() + 1_000_000_000L / main.minecraft.options.framerateLimit().get();
            main.frame();
            for (String line; main.running && (line = lines.poll()) != null; ) {
                main.handle(line);
            }
            LockSupport.parkNanos(next - System.nanoTime());
        }
        main.stop();
    }

    /** One pass of the game loop: what arrived runs, the client level gets its chunks, due ticks run, a frame is drawn and shown. */
    public void frame() {
        runClientTasks();
        feedChunks();
        minecraft.runTick(System.currentTimeMillis());
        for (Component message : player.takeOverlayMessages()) {
            out.println("[overlay] " + message.getString());
        }
        Screen screen = minecraft.gui.screen();
        String text = screen == null ? null : screen.describe();
        if (!Objects.equals(text, shownScreen)) {
            out.println(text == null ? "(screen closed)" : text);
            shownScreen = text;
        }
    }

    public boolean running() {
        return running;
    }

    private void runClientTasks() {
        for (Runnable task; (task = clientTasks.poll()) != null; ) {
            task.run();
        }
    }

    /** Runs a typed line. */
    public void handle(String typed) {
        String line = typed.strip();
        String[] words = line.split("\\s+");
        String rest = line.substring(words[0].length()).strip();
        Screen screen = minecraft.gui.screen();
        switch (words[0].toLowerCase(Locale.ROOT)) {
            case "" -> {
            }
            case "quit" -> running = false;
            case "screen" -> out.println(screen == null ? "(no screen)" : screen.describe());
            case "press" -> control(rest, null);
            case "set" -> {
                if (words.length < 3) {
                    out.println("(usage: set <label> <value>)");
                } else {
                    control(rest.substring(0, rest.length() - words[words.length - 1].length()).strip(), words[words.length - 1]);
                }
            }
            case "modmenu" -> minecraft.gui.setScreen(new ModsScreen(screen));
            case "sodium" -> {
                if (FabricLoader.getInstance().isModLoaded("sodium")) {
                    minecraft.gui.setScreen(new VideoSettingsScreen(screen));
                } else {
                    out.println("(Sodium is not installed)");
                }
            }
            case "shaders" -> {
                if (!FabricLoader.getInstance().isModLoaded("iris")) {
                    out.println("(Iris is not installed)");
                } else if (words.length != 2 || !words[1].equalsIgnoreCase("on") && !words[1].equalsIgnoreCase("off")) {
                    out.println("(usage: shaders on|off)");
                } else {
                    IrisApi.getInstance().setShaderPackInUse(words[1].equalsIgnoreCase("on"));
                    out.println(IrisApi.getInstance().isShaderPackInUse() ? "(shader pack applied)" : "(shader pack removed)");
                }
            }
            case "stats" -> stats();
            case "tp" -> {
                try {
                    double x = Double.parseDouble(words[1]);
                    travel(serverPlayer.level().dimension(), x, words.length > 3 ? Double.parseDouble(words[2]) : Double.NaN,
                            Double.parseDouble(words[words.length > 3 ? 3 : 2]));
                } catch (RuntimeException e) {
                    out.println("(usage: tp <x> [<y>] <z>)");
                }
            }
            case "overworld", "nether", "end" -> {
                ResourceKey<Level> from = serverPlayer.level().dimension();
                ResourceKey<Level> to = words[0].equalsIgnoreCase("end") ? Level.END
                        : words[0].equalsIgnoreCase("nether") ? Level.NETHER : Level.OVERWORLD;
                // As through portals: the nether is an eighth of the overworld's size; the End and its exit are at the spawn.
                double scale = from == Level.OVERWORLD && to == Level.NETHER ? 0.125 : from == Level.NETHER && to == Level.OVERWORLD ? 8.0 : 1.0;
                boolean spawn = from == Level.END || to == Level.END;
                travel(to, spawn ? 0.5 : serverPlayer.getX() * scale, Double.NaN, spawn ? 0.5 : serverPlayer.position().z * scale);
            }
            case "place", "break" -> {
                BlockPos feet = BlockPos.containing(serverPlayer.getX(), serverPlayer.position().y, serverPlayer.getZ());
                command("/setblock " + feet.getX() + " " + (feet.getY() - 1) + " " + feet.getZ() + " "
                        + (words[0].equalsIgnoreCase("break") ? "air" : rest));
            }
            default -> {
                if (line.startsWith("/")) {
                    command(line);
                } else if (!key(line)) {
                    server.execute(() -> server.getPlayerList().getPlayers()
                            .forEach(p -> p.sendSystemMessage(Component.literal("<Player> " + line))));
                }
            }
        }
    }

    private void command(String line) {
        server.execute(() -> server.getCommands().performPrefixedCommand(serverPlayer.createCommandSourceStack(), line));
    }

    /** A key pressed by name (F7, F8, F3+O, Escape): with a screen open only Escape reaches the game, and closes it. */
    private boolean key(String line) {
        boolean f3 = line.toUpperCase(Locale.ROOT).startsWith("F3+");
        String name = f3 ? line.substring(3) : line;
        Screen screen = minecraft.gui.screen();
        if (name.equalsIgnoreCase("escape") || name.equalsIgnoreCase("esc")) {
            if (screen != null) {
                screen.onClose();
            }
            return true;
        }
        int scancode = KeyMapping.scancode(name);
        if (scancode < 0) {
            return false;
        }
        if (screen != null) {
            out.println("(a screen is open: Escape closes it)");
        } else {
            KeyMapping.click(scancode, f3);
        }
        return true;
    }

    /** Presses the open screen's control with that label, or sets its value. */
    private void control(String label, @Nullable String value) {
        Screen screen = minecraft.gui.screen();
        AbstractWidget widget = screen == null ? null : screen.widget(label);
        if (widget == null) {
            out.println("(no control \"" + label + "\" on " + (screen == null ? "no screen" : "this screen") + ")");
        } else if (value == null) {
            widget.press();
        } else if (!widget.setValue(value)) {
            out.println("(" + label + " does not take " + value + ")");
        }
    }

    /** Moves the player on the server (a NaN y stands it on the ground), then, as the server tells it, on the client. */
    private void travel(ResourceKey<Level> dimension, double x, double y, double z) {
        server.execute(() -> {
            ServerLevel level = server.getLevel(dimension);
            double at = Double.isNaN(y) ? groundY(level, x, z) : y;
            serverPlayer.teleportTo(level, x, at, z, player.getYRot(), player.getXRot());
            clientTasks.add(() -> {
                if (minecraft.level == null || minecraft.level.dimension() != dimension) {
                    fed.clear();
                    minecraft.setLevel(new ClientLevel(dimension, level.dimensionType(), level.getSeaLevel()), player);
                }
                player.setPos(x, at, z);
                out.println("[you] at " + Mth.floor(x) + " " + Mth.floor(at) + " " + Mth.floor(z) + " in " + dimension.identifier());
            });
        });
    }

    /** The lowest place with ground under it and room for the player; mid-height over the void. */
    private static double groundY(ServerLevel level, double x, double z) {
        int blockX = Mth.floor(x);
        int blockZ = Mth.floor(z);
        LevelChunk chunk = level.getChunk(blockX >> 4, blockZ >> 4);
        boolean ground = false;
        for (int y = level.getMinY(); y < level.getMinY() + level.getHeight() - 1; y++) {
            boolean air = chunk.getBlockState(new BlockPos(blockX, y, blockZ)).isAir();
            if (air && ground && chunk.getBlockState(new BlockPos(blockX, y + 1, blockZ)).isAir()) {
                return y;
            }
            ground = !air;
        }
        return level.getMinY() + level.getHeight() / 2;
    }

    /** Gives the client level the server's loaded chunks within the render distance of the player, and drops those beyond. */
    private void feedChunks() {
        ClientLevel level = minecraft.level;
        ServerLevel source = level == null ? null : server.getLevel(level.dimension());
        if (source == null) {
            return;
        }
        int distance = minecraft.options.getEffectiveRenderDistance();
        int centerX = Mth.floor(player.position().x) >> 4;
        int centerZ = Mth.floor(player.position().z) >> 4;
        fed.removeIf(pos -> {
            boolean away = Math.max(Math.abs(ChunkPos.getX(pos) - centerX), Math.abs(ChunkPos.getZ(pos) - centerZ)) > distance;
            if (away) {
                level.getChunkSource().drop(ChunkPos.getX(pos), ChunkPos.getZ(pos));
            }
            return away;
        });
        for (int z = centerZ - distance; z <= centerZ + distance; z++) {
            for (int x = centerX - distance; x <= centerX + distance; x++) {
                LevelChunk chunk = source.getChunkSource().getChunkNow(x, z);
                if (chunk != null && fed.add(ChunkPos.pack(x, z))) {
                    level.getChunkSource().replaceWithPacketData(chunk);
                }
            }
        }
    }

    /** The last frame: the mod's figures, the draws the device recorded by pipeline, their fog, the clear colour, the payloads received. */
    private void stats() {
        out.println("[stats] LOD renderer (its last frame with tiles): " + modFigure("renderer", "lastFrameStats"));
        out.println("[stats] tiles: " + modFigure("manager", "debugStats"));
        synchronized (received) {
            out.println("[stats] received: " + received);
        }
        Map<String, int[]> byPipeline = new TreeMap<>();
        GpuBufferSlice fog = null;
        var draws = RenderSystem.getDevice().draws();
        for (RenderPass.Draw draw : draws) {
            int[] counts = byPipeline.computeIfAbsent(draw.pipeline().getLocation().toString(), k -> new int[2]);
            counts[0]++;
            counts[1] += draw.indexCount() * Math.max(1, draw.instanceCount());
            if (fog == null && draw.uniforms().get("Fog") instanceof GpuBufferSlice slice) {
                fog = slice;
            }
        }
        StringBuilder text = new StringBuilder("[stats] draws: " + draws.size());
        byPipeline.forEach((pipeline, counts) -> text.append("\n  ").append(pipeline).append(": ").append(counts[0])
                .append(" draws, ").append(counts[1]).append(" indices"));
        out.println(text);
        if (fog != null) {
            ByteBuffer data = fog.map(true, false).data().order(ByteOrder.nativeOrder());
            out.printf(Locale.ROOT, "[stats] fog of the draws: environmental %.0f..%.0f, render distance %.0f..%.0f, sky %.0f, clouds %.0f%n",
                    data.getFloat(16), data.getFloat(20), data.getFloat(24), data.getFloat(28), data.getFloat(32), data.getFloat(36));
        }
        out.printf(Locale.ROOT, "[stats] camera far plane: %.0f%n", minecraft.gameRenderer.mainCamera().depthFar());
        Vector4f clear = minecraft.getMainRenderTarget().getColorTexture().lastClearColor();
        out.println("[stats] cleared with: " + (clear == null ? "nothing" : String.format(Locale.ROOT, "%.3f %.3f %.3f", clear.x, clear.y, clear.z)));
    }

    /** One of the mod's own figures (its client entrypoint's {@code owner()}, then {@code method()}), found by name through the loader. */
    private static String modFigure(String owner, String method) {
        try {
            Object instance = Class.forName("com.Cyritia.farplanetwocontinuation.client.FarplanetwocontinuationClient", true,
                    Main.class.getClassLoader()).getMethod(owner).invoke(null);
            return String.valueOf(instance.getClass().getMethod(method).invoke(instance));
        } catch (ReflectiveOperationException e) {
            return "(the mod is not loaded)";
        }
    }

    /**
     * Leaves: the server runs the commands typed before, then stops (the player disconnects, its chunks are saved),
     * then the client stops (CLIENT_STOPPING).
     */
    public void stop() {
        server.execute(() -> server.halt(false));
        while (server.isRunning()) {
            LockSupport.parkNanos(1_000_000L);
        }
        server.halt(true);
        runClientTasks();
        minecraft.setLevel(null, null);
        minecraft.stop();
        out.println("(stopped)");
    }
}

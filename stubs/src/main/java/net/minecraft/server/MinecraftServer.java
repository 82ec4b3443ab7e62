// Stand-in for Minecraft's MinecraftServer: the world folder and its three dimensions, the server thread ticking 20 times a second with its task queue, the players with the chunks around them, the commands and the console.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.LockSupport;

import com.mojang.logging.LogUtils;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.server.players.NameAndId;
import net.minecraft.server.players.PlayerList;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.WorldGenSettings;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

public class MinecraftServer implements CommandSource {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final long TICK_NANOS = 50_000_000L;
    /** The chunks kept loaded around each player: a square of this radius. */
    private static final int VIEW_RADIUS = 2;
    private final Path worldFolder;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final WorldGenSettings worldGenSettings;
    private final StructureTemplateManager structureTemplateManager = new StructureTemplateManager();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final PlayerList playerList = new PlayerList(this);
    private @Nullable NameAndId singleplayerOwner;
    private @Nullable Commands commands;
    private @Nullable Thread serverThread;
    protected volatile boolean running = true;
    protected volatile long averageTickTimeNanos;

    /** The overworld, the nether and the end of a world folder, generated from {@code seed}. */
    public MinecraftServer(Path worldFolder, long seed) {
        this.worldFolder = worldFolder.toAbsolutePath().normalize();
        this.worldGenSettings = new WorldGenSettings(new WorldOptions(seed, true));
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD, DimensionType.OVERWORLD, WorldPresets.overworld(), seed));
        levels.put(Level.NETHER, new ServerLevel(this, Level.NETHER, DimensionType.NETHER, WorldPresets.nether(), seed));
        levels.put(Level.END, new ServerLevel(this, Level.END, DimensionType.END, WorldPresets.end(), seed));
    }

    public Path getWorldPath(LevelResource resource) {
        return worldFolder.resolve(resource.id()).normalize();
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public @Nullable ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public Collection<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    /** An integrated server is owned by its local player; a dedicated one (none set) by nobody. */
    public void setSingleplayerOwner(@Nullable NameAndId owner) {
        this.singleplayerOwner = owner;
    }

    public boolean isSingleplayerOwner(NameAndId profile) {
        return profile.equals(singleplayerOwner);
    }

    public boolean isDedicatedServer() {
        return singleplayerOwner == null;
    }

    /** The command tree, built by {@link #start}. */
    public Commands getCommands() {
        if (commands == null) {
            throw new IllegalStateException("The server has not started");
        }
        return commands;
    }

    /** The console: full permissions, at the world's origin in the overworld, feedback in the log. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, Vec3.ZERO, overworld(), PermissionSet.ALL_PERMISSIONS, this, null);
    }

    @Override
    public void sendSystemMessage(Component message) {
        LOGGER.info(message.getString());
    }

    public WorldGenSettings getWorldGenSettings() {
        return worldGenSettings;
    }

    public StructureTemplateManager getStructureTemplateManager() {
        return structureTemplateManager;
    }

    public boolean isRunning() {
        return running;
    }

    public long getAverageTickTimeNanos() {
        return averageTickTimeNanos;
    }

    public boolean isSameThread() {
        return Thread.currentThread() == serverThread;
    }

    /** Runs the task now on the server thread, else queues it for the server thread. */
    public void execute(Runnable task) {
        if (isSameThread()) {
            task.run();
        } else {
            tasks.add(task);
        }
    }

    /** Runs the queued tasks; the server thread calls this each tick. */
    protected void runQueuedTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) {
            task.run();
        }
    }

    /**
     * Builds the commands (CommandRegistrationCallback fires), then starts the server thread: SERVER_STARTED,
     * ticks until {@link #halt}, then SERVER_STOPPING, the players leave and the changed chunks are saved.
     */
    public void start() {
        commands = new Commands(isDedicatedServer() ? Commands.CommandSelection.DEDICATED : Commands.CommandSelection.INTEGRATED,
                overworld().registryAccess());
        serverThread = new Thread(this::runServer, "Server thread");
        serverThread.start();
    }

    private void runServer() {
        try {
            LOGGER.info("Starting the server on {}", worldFolder);
            ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(this);
            LOGGER.info("Done: the server is running");
            long next = System.nanoTime();
            while (running) {
                long start = System.nanoTime();
                tickServer();
                long took = System.nanoTime() - start;
                averageTickTimeNanos = averageTickTimeNanos == 0 ? took : (averageTickTimeNanos * 19 + took) / 20;
                // A server that fell behind by more than a second does not try to catch up.
                next = Math.max(next + TICK_NANOS, System.nanoTime() - 1_000_000_000L);
                LockSupport.parkNanos(next - System.nanoTime());
            }
        } catch (RuntimeException | Error e) {
            LOGGER.error("Encountered an unexpected exception, stopping the server", e);
        }
        running = false;
        LOGGER.info("Stopping server");
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(this);
        playerList.removeAll();
        getAllLevels().forEach(level -> level.getChunkSource().save());
        LOGGER.info("Server stopped");
    }

    /** One tick: the queued tasks, a chunk loaded near a player, then END_SERVER_TICK. */
    protected void tickServer() {
        runQueuedTasks();
        loadChunkNearPlayers();
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
    }

    /** Loads (or generates) the nearest missing chunk around the players, one per tick; loaded chunks stay. */
    private void loadChunkNearPlayers() {
        for (int distance = 0; distance <= VIEW_RADIUS; distance++) {
            for (ServerPlayer player : playerList.getPlayers()) {
                int chunkX = Mth.floor(player.getX()) >> 4;
                int chunkZ = Mth.floor(player.getZ()) >> 4;
                for (int dz = -distance; dz <= distance; dz++) {
                    for (int dx = -distance; dx <= distance; dx++) {
                        if (Math.max(Math.abs(dx), Math.abs(dz)) == distance
                                && player.level().getChunkSource().getChunkNow(chunkX + dx, chunkZ + dz) == null) {
                            player.level().getChunk(chunkX + dx, chunkZ + dz);
                            return;
                        }
                    }
                }
            }
        }
    }

    /** Asks the server thread to stop after this tick; with {@code wait}, waits for it (not on the server thread itself). */
    public void halt(boolean wait) {
        running = false;
        Thread thread = serverThread;
        if (wait && thread != null && !isSameThread()) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}

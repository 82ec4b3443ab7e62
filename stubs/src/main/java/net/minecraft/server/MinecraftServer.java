// Stand-in for Minecraft's MinecraftServer: the world folder, its three dimensions and the server thread's task queue.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.WorldGenSettings;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.LevelResource;
import org.jspecify.annotations.Nullable;

public class MinecraftServer {
    private final Path worldFolder;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final WorldGenSettings worldGenSettings;
    private final StructureTemplateManager structureTemplateManager = new StructureTemplateManager();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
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

    /** Queues a task for the server thread. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Runs the queued tasks; the server thread calls this each tick. */
    protected void runQueuedTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) {
            task.run();
        }
    }
}

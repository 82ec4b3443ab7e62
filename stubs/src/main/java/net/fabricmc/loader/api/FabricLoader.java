// Stand-in for Fabric Loader's FabricLoader: the few questions the mod asks of the loader.
package net.fabricmc.loader.api;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;

import net.fabricmc.api.EnvType;

/** Until a launcher installs itself (net.fabricmc.loader.impl.Knot), no mod is loaded. */
public class FabricLoader {
    private static volatile FabricLoader instance = new FabricLoader();

    protected FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return instance;
    }

    protected static void setInstance(FabricLoader loader) {
        instance = loader;
    }

    /** The config folder: the system property farplane.configDir, or config/ under the run's folder. */
    public Path getConfigDir() {
        Path dir = Path.of(System.getProperty("farplane.configDir", "config")).toAbsolutePath();
        try {
            return Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public boolean isModLoaded(String id) {
        return getAllMods().stream().anyMatch(mod -> mod.id().equals(id));
    }

    public Collection<ModContainer> getAllMods() {
        return List.of();
    }

    /** The instances of the entrypoint classes the mods list under {@code key}, each made once. */
    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        return List.of();
    }

    public EnvType getEnvironmentType() {
        throw new IllegalStateException("No loader was launched");
    }
}

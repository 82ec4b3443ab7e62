// Stand-in for Fabric Loader's FabricLoader: the few questions the mod asks of the loader.
package net.fabricmc.loader.api;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    protected FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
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
}

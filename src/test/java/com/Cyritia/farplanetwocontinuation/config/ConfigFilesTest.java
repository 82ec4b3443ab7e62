/*
 * Checks how server config files load from a temporary config folder: unusable files fall back to
 * defaults, names that leave the folder are refused, and out-of-range values are clamped. Before
 * each test the "farplane.configDir" system property is pointed at that test's JUnit temp dir, and
 * it is cleared afterwards, so ConfigFiles and ServerConfig.load only read and write inside it.
 */
package com.Cyritia.farplanetwocontinuation.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigFilesTest {
    private static final String FILE = "farplanetwocontinuation-server.json";
    @TempDir
    Path configDir;

    @BeforeEach
    void pointConfigDir() {
        // Set before every test so loads and saves resolve against this test's own temp directory.
        System.setProperty("farplane.configDir", configDir.toString());
    }

    @AfterEach
    void resetConfigDir() {
        // Cleared so a later test in the same JVM does not pick up a folder JUnit has already
        // deleted.
        System.clearProperty("farplane.configDir");
    }

    @Test
    void missingEmptyCorruptOrOversizedFilesAreReplacedByDefaults() throws IOException {
        Path file = configDir.resolve(FILE);
        // Four cases, one after another: null means no file at all, then an empty file, then
        // broken JSON, then a valid object padded with 70 KiB of spaces, which is expected to be
        // rejected as oversized even though it parses.
        for (String content : new String[] {null, "", "{ not json", "{\"maxDistance\": 1}" + " ".repeat(70 * 1024)}) {
            if (content == null) {
                Files.deleteIfExists(file);
            } else {
                Files.writeString(file, content);
            }
            ServerConfig config = ConfigFiles.load(FILE, ServerConfig.class, ServerConfig::new);
            // The default must win in every case, including the padded file, so the maxDistance of
            // 1 it carries never gets through.
            assertEquals(30_000_000, config.maxDistance);
            // The defaults are also expected to be written back, replacing the bad file, in this
            // exact spacing.
            assertTrue(Files.readString(file).contains("\"maxDistance\": 30000000"), "defaults written back");
        }
    }

    @Test
    void namesOutsideTheConfigDirAreRefused() {
        // A "../" name climbs out of the folder and "sub/" goes into a subfolder; both load and
        // save refuse such names, so only bare file names inside the config folder are accepted.
        assertThrows(IllegalArgumentException.class, () -> ConfigFiles.load("../escape.json", ServerConfig.class, ServerConfig::new));
        assertThrows(IllegalArgumentException.class, () -> ConfigFiles.save("sub/inner.json", new ServerConfig()));
    }

    @Test
    void serverConfigLoadClampsOutOfRangeValues() throws IOException {
        // Every value lies outside its range, and each one is expected to clamp to an edge:
        // maxDistance 10 up to 256, minLevel 9 down to 5, generatorThreads -2 up to 0,
        // maxQueuedRequestsPerPlayer 100000 down to 4096, maxInFlightPerPlayer 0 up to 1,
        // memoryCacheTiles 70000 down to 65536, detailMaxRadiusChunks 999 down to 256,
        // detailThreads 12 down to 8.
        Files.writeString(configDir.resolve(FILE), """
                {"maxDistance": 10, "minLevel": 9, "generatorThreads": -2, "maxQueuedRequestsPerPlayer": 100000,
                 "maxInFlightPerPlayer": 0, "memoryCacheTiles": 70000, "detailMaxRadiusChunks": 999, "detailThreads": 12}
                """);
        ServerConfig config = ServerConfig.load();
        assertEquals(256, config.maxDistance);
        assertEquals(5, config.minLevel);
        assertEquals(0, config.generatorThreads);
        assertEquals(4096, config.maxQueuedRequestsPerPlayer);
        assertEquals(1, config.maxInFlightPerPlayer);
        assertEquals(65536, config.memoryCacheTiles);
        assertEquals(256, config.detailMaxRadiusChunks);
        assertEquals(8, config.detailThreads);
    }
}

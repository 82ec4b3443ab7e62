package com.Cyritia.farplanetwocontinuation.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.function.Supplier;

import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;

/**
 * Gson-backed JSON config files in the Fabric config directory.
 *
 * <p>Defaults are written out on first load so the file documents itself.
 */
public final class ConfigFiles {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    // A config larger than this is treated as corrupt and replaced by defaults.
    private static final long MAX_CONFIG_SIZE = 64 * 1024;

    private ConfigFiles() {
    }

    private static Path resolve(final String fileName) {
        final Path dir = FabricLoader.getInstance().getConfigDir().toAbsolutePath().normalize();
        final Path file = dir.resolve(fileName).normalize();
        // The parent must equal the config dir exactly. Names like "../x.json" are rejected, and
        // so are names inside subdirectories.
        if (!file.getParent().equals(dir)) {
            throw new IllegalArgumentException("Config file outside of config dir: " + fileName);
        }
        return file;
    }

    /** One-line JSON of the given value. */
    public static String toCompactJson(final Object value) {
        // A fresh Gson without pretty printing, so the output stays on one line.
        return new Gson().toJson(value);
    }

    /** Loads the file (creating it from {@code defaults} if missing/corrupt) and returns the config. */
    public static <T> T load(final String fileName, final Class<T> type, final Supplier<T> defaults) {
        final Path file = resolve(fileName);
        if (Files.isRegularFile(file)) {
            try {
                // The size is checked before parsing, so a huge file is never read.
                if (Files.size(file) <= MAX_CONFIG_SIZE) {
                    try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                        final T value = GSON.fromJson(reader, type);
                        // An empty file parses to null. It falls through to defaults like a
                        // corrupt one.
                        if (value != null) {
                            return value;
                        }
                    }
                } else {
                    LOGGER.warn("Config {} is too large, using defaults", fileName);
                }
            } catch (final IOException | JsonParseException e) {
                LOGGER.warn("Failed to read config {}, using defaults", fileName, e);
            }
        }
        // The defaults are written back, replacing a missing, corrupt or oversized file.
        final T value = defaults.get();
        save(fileName, value);
        return value;
    }

    /** Writes the config atomically (tmp file + move); failures warn, never throw. */
    public static void save(final String fileName, final Object value) {
        final Path file = resolve(fileName);
        // The temp file sits beside the target, so the move stays within one directory.
        final Path temp = file.resolveSibling(fileName + ".tmp");
        try {
            Files.createDirectories(file.getParent());
            try (Writer writer = Files.newBufferedWriter(temp, StandardCharsets.UTF_8)) {
                GSON.toJson(value, writer);
            }
            // The target is replaced only after the temp write has finished. A failed write leaves
            // the previous file in place.
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
        } catch (final IOException e) {
            LOGGER.warn("Failed to save config {}", fileName, e);
        }
    }
}

/*
 * Stores encoded far-land tiles as one compressed file per tile under the world's cache directory,
 * keyed by dimension, tile level and tile coordinates. write() puts a header in front (a constant,
 * the format version and the world seed), deflates the tile bytes after it, and moves a temporary
 * file into place. read() checks the file size and that header, inflates the body, and returns it
 * only once TileData.decode has accepted it. clearIfOutdated compares a version text file against
 * the current tile and virtual-chunk formats and deletes whichever subtree no longer matches,
 * through deleteTree, which only touches paths under the cache root.
 */
package com.Cyritia.farplanetwocontinuation.server;

import com.Cyritia.farplanetwocontinuation.tile.TileData;
import com.Cyritia.farplanetwocontinuation.tile.TilePos;
import com.Cyritia.farplanetwocontinuation.tile.Zip;
import com.mojang.logging.LogUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;
import java.util.zip.DeflaterOutputStream;

import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/** Server side disk cache of generated far-land tiles. */
public final class TileDiskCache {

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * First int of every header; a file whose first int differs is treated as absent by read().
     */
    private static final int MAGIC = 0x46503243;
    /**
     * Cache format version, written in each file's header. Files of another format
     * are never read; they get cleared on the next start.
     */
    static final int FORMAT = 14;
    /**
     * Files larger than 64 KiB (65536 bytes) are rejected before readAllBytes, so one bad file
     * cannot force a large read.
     */
    private static final long MAX_FILE_SIZE = 64 * 1024L;

    private final Path root;
    private final long seed;

    public TileDiskCache(Path worldRoot, long seed) {
        // Absolute and normalized so that the startsWith(root) checks in file() and deleteTree
        // compare paths in the same form.
        this.root = worldRoot.toAbsolutePath().normalize()
                .resolve("farplanetwocontinuation").normalize();
        // Written into every header and compared on read, so tiles left by a world with another
        // seed are ignored.
        this.seed = seed;
    }

    /**
     * For dimension minecraft:overworld at level 3, x -12, z 40 this gives
     * root/minecraft_overworld/L3/-12_40.bin.
     */
    private @Nullable Path file(Identifier dimension, TilePos pos) {
        String dimensionDirectory = sanitize(dimension.getNamespace() + "_" + dimension.getPath());
        // Resolving the sanitized components lets this cache write only under its world directory.
        Path file = root.resolve(dimensionDirectory)
                .resolve("L" + pos.level())
                .resolve(pos.x() + "_" + pos.z() + ".bin")
                .normalize();
        // A null result makes has() report false, read() return null and write() skip the tile.
        return file.startsWith(root) ? file : null;
    }

    private static String sanitize(String name) {
        StringBuilder out = new StringBuilder(name.length());
        for (char c : name.toLowerCase(Locale.ROOT).toCharArray()) {
            // Lowercases, then keeps only a-z, 0-9, '_' and '-', turning anything else into '_';
            // for example "My.Mod" plus "_" plus "sky/top" becomes "my_mod_sky_top".
            out.append(c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '_' || c == '-' ? c : '_');
        }
        return out.toString();
    }

    public boolean has(Identifier dimension, TilePos pos) {
        Path file = file(dimension, pos);
        // Only checks that a file exists; a stale or corrupt file still counts here, and only
        // read() looks at the header.
        return file != null && Files.isRegularFile(file);
    }

    /** Reads a cached tile after checking its format version and seed, or null when it is absent or stale. */
    public byte @Nullable [] read(Identifier dimension, TilePos pos) {
        Path file = file(dimension, pos);
        if (file == null || !Files.isRegularFile(file)) {
            return null;
        }
        try {
            if (Files.size(file) > MAX_FILE_SIZE) {
                return null;
            }
            byte[] raw = Files.readAllBytes(file);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(raw));
            // Header fields are read in the order write() puts them (int, int, long, 16 bytes),
            // and the first mismatch stops the checks.
            if (in.readInt() != MAGIC || in.readInt() != FORMAT || in.readLong() != seed) {
                return null; // stale format or a different seed
            }
            try (InputStream body = Zip.decompress(in)) {
                // At most 65537 inflated bytes are taken. TileData.decode serves only as a check,
                // since its result is discarded and the raw inflated bytes are returned.
                byte[] decoded = body.readNBytes(65537);
                TileData.decode(decoded);
                return decoded;
            }
        } catch (IOException e) {
            // The unreadable file is left in place, so it stays unreadable until a later write()
            // replaces it.
            LOGGER.debug("Dropping unreadable cached tile {}", file, e);
            return null;
        }
    }

    /** Deletes every cached tile for the dimension. */
    public void clear(Identifier dimension) {
        // Emptying the memo makes the next write() create the dimension's directories again after
        // they are deleted below.
        createdDirectories.clear();
        deleteTree(root.resolve(sanitize(dimension.getNamespace() + "_" + dimension.getPath())).normalize(), root);
    }

    /**
     * Drops caches made by another version. A missing or unreadable version file
     * counts as another version.
     */
    static void clearIfOutdated(Path worldRoot) {
        // Derived the same way as the constructor's root so that both agree on the cache
        // directory.
        Path root = worldRoot.toAbsolutePath().normalize().resolve("farplanetwocontinuation").normalize();
        // Virtual chunks have their own version and are cleared separately from the tiles.
        Path virtualRoot = root.resolve("virtual").normalize();
        Path versionFile = root.resolve("cache-version.txt");
        String tileWord = "tiles ";
        String virtualWord = "virtual chunks ";
        // With a virtual format of N this text reads "tiles 14, virtual chunks N"; an exact match
        // means nothing is cleared.
        String currentVersion = tileWord + FORMAT
                + ", " + virtualWord + VirtualChunkStore.FORMAT;
        String stored = "";
        try {
            // A symbolic link named like the version file is not followed, so its target is never
            // read.
            if (Files.isRegularFile(versionFile, LinkOption.NOFOLLOW_LINKS)) {
                stored = Files.readString(versionFile).trim();
            }
        } catch (IOException e) {
            LOGGER.debug("Could not read the cache version", e);
        }
        if (stored.equals(currentVersion)) {
            return;
        }
        // Tiles stay when the stored version names the current tile format.
        boolean keepTiles = (stored + ",").contains(tileWord + FORMAT + ",");
        // Without a cache directory there is nothing to delete, but the version file is still
        // written below.
        if (Files.isDirectory(root, LinkOption.NOFOLLOW_LINKS)) {
            if (!keepTiles) {
                LOGGER.info("Distant terrain tiles were cached by another version, clearing them");
                try (Stream<Path> children = Files.list(root)) {
                    for (Path child : children.toList()) {
                        // The virtual subtree is skipped here because its own format check
                        // follows.
                        if (!child.normalize().equals(virtualRoot)) {
                            deleteTree(child.normalize(), root);
                        }
                    }
                } catch (IOException e) {
                    LOGGER.warn("Failed to clear the LOD tile cache", e);
                }
            }
            // The virtual format is checked at the end of the text, so "tiles 13, virtual chunks
            // N" clears the tiles but keeps the virtual chunks.
            if (!stored.endsWith(virtualWord + VirtualChunkStore.FORMAT)) {
                LOGGER.info("Chunks for detailed terrain were made by another version, clearing them");
                deleteTree(virtualRoot, root);
            }
        }
        try {
            // Creating the root first lets the version file be written on a world that has no
            // cache yet.
            Files.createDirectories(root);
            Files.writeString(versionFile, currentVersion);
        } catch (IOException e) {
            LOGGER.warn("Could not write the cache version", e);
        }
    }

    static void deleteTree(Path directory, Path root) {
        // Acts only on a real directory (not a symbolic link) that lies under root.
        if (directory.startsWith(root) && Files.isDirectory(directory, LinkOption.NOFOLLOW_LINKS)) try {
            Files.walkFileTree(directory, new SimpleFileVisitor<>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attributes) throws IOException {
                    // walkFileTree does not follow links here, so a link arrives as a non-regular
                    // file and is left alone, and each file's path is checked against root again.
                    if (attributes.isRegularFile() && file.normalize().startsWith(root)) {
                        Files.deleteIfExists(file);
                    }
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFileFailed(Path file, IOException exception) {
                    // Files that can't be visited are skipped.
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult postVisitDirectory(Path dir, @Nullable IOException exception) {
                    // Runs after a directory's contents. deleteIfExists fails on a directory that
                    // still holds a skipped entry, and that failure is only logged.
                    if (dir.normalize().startsWith(root)) {
                        try {
                            Files.deleteIfExists(dir);
                        } catch (IOException e) {
                            LOGGER.debug("Could not remove cache directory {}", dir, e);
                        }
                    }
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException e) {
            LOGGER.warn("Failed to clear the LOD tile cache", e);
        }
    }

    /** Directories already created in this session, so writes don't call createDirectories() for them again. */
    private final Set<Path> createdDirectories = ConcurrentHashMap.newKeySet();

    /** Stores a tile through a temporary file so an interrupted write cannot leave a truncated file in the cache. */
    public void write(Identifier dimension, TilePos pos, byte[] encoded) {
        // Same path rules as read(), so a tile whose path would fall outside root is never
        // written.
        Path file = file(dimension, pos);
        if (file == null) {
            return;
        }
        try {
            // The initial capacity is only a size guess: half the tile length plus room for the
            // 16-byte header.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(encoded.length / 2 + 32);
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(MAGIC);
            out.writeInt(FORMAT);
            out.writeLong(seed);
            // The header must already be in bytes before the compressed body is appended after it.
            out.flush();
            // Closing the deflater finishes the compressed stream, so bytes holds the whole file
            // only after this block.
            try (DeflaterOutputStream body = Zip.compress(bytes)) {
                body.write(encoded);
            }

            Path directory = file.getParent();
            // Check and add are separate steps; two threads may both call createDirectories, which
            // does not fail when the directory already exists.
            if (!createdDirectories.contains(directory)) {
                Files.createDirectories(directory);
                createdDirectories.add(directory);
            }
            // For -12_40.bin the temporary file is -12_40.bin.tmp in the same directory, so the
            // move below stays within one directory.
            Path temp = file.resolveSibling(file.getFileName() + ".tmp");
            try {
                Files.write(temp, bytes.toByteArray());
            } catch (NoSuchFileException e) {
                // A whole-tree delete (a dimension being cleared) can take the
                // directory between the check above and this open; it is created
                // again instead of losing the tile.
                Files.createDirectories(directory);
                Files.write(temp, bytes.toByteArray());
            }
            try {
                // Readers see either the old file or the whole new one; where atomic moves are
                // unsupported, a plain replacing move is used.
                Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            LOGGER.debug("Failed to cache tile {}", file, e);
        }
    }
}

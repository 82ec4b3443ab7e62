/*
 * Keeps compact summaries of terrain that is generated apart from the live world, grouped by
 * dimension into regions of 16×16 chunks, in a small recently-used memory map and in compressed
 * files under the world folder. A call to chunks sorts the wanted chunk positions by region. For
 * each region, region looks in memory, then on disk, then generates only the missing chunks (or
 * the whole region when many are missing) through that dimension's VirtualTerrain, and writes the
 * result back. A striped lock serializes work on one region, and the instance monitor guards the
 * memory and terrain maps. Files whose magic, format or seed don't match are ignored, so those
 * regions are generated again.
 */
package com.Cyritia.farplanetwocontinuation.server;

import com.Cyritia.farplanetwocontinuation.server.virtual.VirtualTerrain;
import com.Cyritia.farplanetwocontinuation.tile.TilePos;
import com.Cyritia.farplanetwocontinuation.tile.Zip;
import com.mojang.logging.LogUtils;

import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongCollection;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ProtoChunk;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

final class VirtualChunkStore {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final int MAGIC = 0x46505643;
    /**
     * read rejects files written with any other format number, so changing the stored layout needs
     * a new value here.
     */
    static final int FORMAT = 22;
    private static final int REGION = 16;
    /**
     * Max heap counted in 256 MiB steps and clamped to 6..24 regions; for example 4 GiB gives 16,
     * and 1 GiB gives 4, which is raised to 6.
     */
    private static final int MEMORY_REGIONS = (int) Math.clamp(Runtime.getRuntime().maxMemory() >> 28, 6L, 24L);
    /**
     * read treats files above 4 MiB as absent, so their regions are generated again.
     */
    private static final int MAX_FILE_SIZE = 4 * 1024 * 1024;
    /**
     * An average tick of more than 35 ms counts as busy; waitForServer then sleeps 100 ms at a
     * time, at most 50 times, which is about five seconds.
     */
    private static final long BUSY_TICK_NANOS = 35_000_000L;
    private static final long WAIT_MS = 100L;
    private static final int MAX_WAITS = 50;
    /**
     * Threshold on the number of missing wanted chunks in one region, not on the size of their
     * bounding box.
     */
    private static final int WHOLE_REGION = 16;
    private final Path root;
    private final long seed;
    /**
     * Access-ordered, so removeEldestEntry drops the least recently used region once the count
     * exceeds MEMORY_REGIONS. The map is not thread-safe, so every access synchronizes on this.
     */
    private final Map<Key, ChunkSummary[]> memory = new LinkedHashMap<>(64, 0.75F, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Key, ChunkSummary[]> eldest) {
            return size() > MEMORY_REGIONS;
        }
    };
    /**
     * Lock stripes picked by the key hash; two regions that hash to the same slot also wait on
     * each other.
     */
    private final Object[] locks = new Object[64];
    /**
     * Regions that are inside terrain.generate right now; a concurrent set, so busy can read it
     * without taking a lock.
     */
    private final Set<Key> generating = ConcurrentHashMap.newKeySet();
    /**
     * HashMap.computeIfAbsent stores nothing when create returns null, so for an unsupported
     * dimension create runs again on every lookup.
     */
    private final Map<ResourceKey<Level>, @Nullable VirtualTerrain> terrains = new HashMap<>();

    VirtualChunkStore(Path worldRoot, long seed) {
        for (int i = 0; i < locks.length; i++) locks[i] = new Object();
        // Absolute and normalized so that the startsWith check in file compares against a
        // normalized prefix.
        this.root = worldRoot.toAbsolutePath().normalize().resolve("farplanetwocontinuation").resolve("virtual").normalize();
        this.seed = seed;
    }

    /**
     * Checks only the region holding the tile's minimum corner, for example minX -17 gives chunk
     * -2 and region -1.
     */
    boolean busy(Identifier dimension, TilePos pos) {
        if (generating.isEmpty()) return false;
        int chunkX = (int) Math.floorDiv(pos.minX(), 16L);
        int chunkZ = (int) Math.floorDiv(pos.minZ(), 16L);
        return generating.contains(new Key(dimension, Math.floorDiv(chunkX, REGION), Math.floorDiv(chunkZ, REGION)));
    }

    boolean supports(ServerLevel level) {
        return terrain(level) != null;
    }

    /**
     * The result holds only chunks that got a non-null summary, and it is empty when the dimension
     * has no terrain. Grouping first means each region is loaded or generated once per call.
     */
    Long2ObjectMap<ChunkSummary> chunks(ServerLevel level, LongCollection wanted) {
        Long2ObjectOpenHashMap<ChunkSummary> result = new Long2ObjectOpenHashMap<>();
        VirtualTerrain terrain = terrain(level);
        if (terrain == null || wanted.isEmpty()) return result;
        Map<Key, LongArrayList> byRegion = new HashMap<>();
        for (long chunk : wanted) {
            Key key = new Key(level.dimension().identifier(), Math.floorDiv(ChunkPos.getX(chunk), REGION),
                    Math.floorDiv(ChunkPos.getZ(chunk), REGION));
            byRegion.computeIfAbsent(key, k -> new LongArrayList()).add(chunk);
        }
        for (Map.Entry<Key, LongArrayList> entry : byRegion.entrySet()) {
            ChunkSummary[] region = region(level, terrain, entry.getKey(), entry.getValue());
            for (long chunk : entry.getValue()) {
                ChunkSummary summary = region[index(chunk)];
                if (summary != null) result.put(chunk, summary);
            }
        }
        return result;
    }

    /**
     * Slot inside the 256-entry region array, row-major by z; chunk (-1, 17) gives 15 + 1 * 16 =
     * 31.
     */
    private static int index(long chunk) {
        return Math.floorMod(ChunkPos.getX(chunk), REGION) + Math.floorMod(ChunkPos.getZ(chunk), REGION) * REGION;
    }

    private ChunkSummary[] region(ServerLevel level, VirtualTerrain terrain, Key key, LongArrayList wanted) {
        // The sign bit is masked off so the modulo can't give a negative slot.
        synchronized (locks[(key.hashCode() & Integer.MAX_VALUE) % locks.length]) {
            ChunkSummary[] region;
            // The memory monitor is held only around the map access, so other regions stay
            // readable while this one generates.
            synchronized (this) {
                region = memory.get(key);
            }
            if (region == null) region = read(level, key);
            if (region == null) region = new ChunkSummary[REGION * REGION];

            // Bounding box of the missing chunks. With nothing missing it stays inverted (min >
            // max) and generation is skipped. The box can cover chunks that are already present,
            // which are then replaced: missing (0,0) and (3,2) generates a 4×3 area.
            int minX = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
            int missing = 0;
            for (long chunk : wanted) {
                if (region[index(chunk)] == null) {
                    minX = Math.min(minX, ChunkPos.getX(chunk));
                    minZ = Math.min(minZ, ChunkPos.getZ(chunk));
                    maxX = Math.max(maxX, ChunkPos.getX(chunk));
                    maxZ = Math.max(maxZ, ChunkPos.getZ(chunk));
                    missing++;
                }
            }
            // Many gaps: generate the whole region in one pass.
            if (missing >= WHOLE_REGION) {
                // The whole region in chunk coordinates; region -1 spans chunks -16..-1.
                minX = key.x * REGION;
                minZ = key.z * REGION;
                maxX = minX + REGION - 1;
                maxZ = minZ + REGION - 1;
            }
            if (minX <= maxX) {
                waitForServer(level);
                long start = ServerPerf.ON ? System.nanoTime() : 0L;
                ProtoChunk[] made;
                // Marked only after waiting, so busy reports the region while generate runs;
                // finally clears the mark even if generate throws.
                generating.add(key);
                try {
                    made = terrain.generate(minX, minZ, maxX - minX + 1, maxZ - minZ + 1);
                } finally {
                    generating.remove(key);
                }
                if (ServerPerf.ON) {
                    ServerPerf.VIRTUAL_REGIONS.add(System.nanoTime() - start);
                    ServerPerf.VIRTUAL_CHUNKS.addAndGet(made.length);
                }
                // Changes go into a copy, so an array already cached or handed out is not altered
                // in place; the copy replaces it in memory below.
                region = region.clone();
                int width = maxX - minX + 1;
                // made is read row by row across the box: with width 4, i = 5 lands at (minX + 1,
                // minZ + 1).
                for (int i = 0; i < made.length; i++) {
                    ProtoChunk chunk = made[i];
                    region[index(ChunkPos.pack(minX + i % width, minZ + i / width))] =
                            ChunkSummary.saved(chunk.getSections(), chunk.getMinSectionY(), null, level.getMinY(), level.getMaxY());
                }
                // Written only when something was generated; a region that came from disk complete
                // is just cached.
                write(level, key, region);
            }
            synchronized (this) {
                memory.put(key, region);
            }
            return region;
        }
    }

    /**
     * Stops early once the tick time drops or the server stops running. On interrupt it restores
     * the flag and returns without waiting further.
     */
    private static void waitForServer(ServerLevel level) {
        for (int i = 0; i < MAX_WAITS && level.getServer().getAverageTickTimeNanos() > BUSY_TICK_NANOS
                && level.getServer().isRunning(); i++) {
            try {
                Thread.sleep(WAIT_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private synchronized @Nullable VirtualTerrain terrain(ServerLevel level) {
        return terrains.computeIfAbsent(level.dimension(), dimension -> VirtualTerrain.create(level));
    }

    synchronized void clear() {
        memory.clear();
    }

    /**
     * Drops the cached regions and deletes the dimension folder, whose name is built the same way
     * as in file.
     */
    void clear(Identifier dimension) {
        synchronized (this) {
            memory.keySet().removeIf(key -> key.dimension.equals(dimension));
        }
        TileDiskCache.deleteTree(root.resolve(sanitize(dimension.getNamespace() + "_" + dimension.getPath()))
                .normalize(), root);
    }

    /**
     * Only checks that the file exists, not that read would accept it.
     */
    boolean hasStored(ServerLevel level, int regionX, int regionZ) {
        Path file = file(new Key(level.dimension().identifier(), regionX, regionZ));
        return file != null && Files.isRegularFile(file);
    }

    /**
     * Path root/<dimension>/<x>_<z>.bin; returns null when the normalized path would fall outside
     * root.
     */
    private @Nullable Path file(Key key) {
        String dimension = sanitize(key.dimension.getNamespace() + "_" + key.dimension.getPath());
        Path path = root.resolve(dimension).resolve(key.x + "_" + key.z + ".bin").normalize();
        return path.startsWith(root) ? path : null;
    }

    /**
     * Lowercases and turns every character other than a-z, 0-9, '_' or '-' into '_', so
     * "minecraft" + "_" + "custom/dim" becomes "minecraft_custom_dim"; different names can
     * therefore share a folder.
     */
    private static String sanitize(String name) {
        StringBuilder result = new StringBuilder(name.length());
        for (char c : name.toLowerCase(Locale.ROOT).toCharArray()) {
            result.append(c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '_' || c == '-'
                    ? c : '_');
        }
        return result.toString();
    }

    /**
     * Layout: an uncompressed int magic, int format and long seed, then a compressed body holding
     * a biome palette and a block palette (each an unsigned-short count of UTF-8 names with
     * unsigned-short lengths), four longs of presence bits, and the present summaries in slot
     * order. Any unknown name, short read or runtime error returns null, so the region is
     * generated again.
     */
    private ChunkSummary @Nullable [] read(ServerLevel level, Key key) {
        Path file = file(key);
        if (file == null || !Files.isRegularFile(file)) return null;
        try {
            if (Files.size(file) > MAX_FILE_SIZE) return null;
            DataInputStream header = new DataInputStream(new ByteArrayInputStream(Files.readAllBytes(file)));
            if (header.readInt() != MAGIC || header.readInt() != FORMAT || header.readLong() != seed) return null;
            try (var body = Zip.decompress(header)) {
                DataInputStream in = new DataInputStream(body);
                Registry<Biome> biomes = level.registryAccess().lookupOrThrow(Registries.BIOME);
                int paletteSize = in.readUnsignedShort();
                List<Holder<Biome>> palette = new ArrayList<>(paletteSize);
                for (int i = 0; i < paletteSize; i++) {
                    byte[] text = new byte[in.readUnsignedShort()];
                    in.readFully(text);
                    Identifier id = Identifier.tryParse(new String(text, StandardCharsets.UTF_8));
                    Holder<Biome> biome = id == null ? null : biomes.get(id).orElse(null);
                    if (biome == null) return null;
                    palette.add(biome);
                }
                int blockCount = in.readUnsignedShort();
                int[] blocks = new int[blockCount];
                for (int i = 0; i < blockCount; i++) {
                    byte[] text = new byte[in.readUnsignedShort()];
                    in.readFully(text);
                    Identifier id = Identifier.tryParse(new String(text, StandardCharsets.UTF_8));
                    if (id == null || !BuiltInRegistries.BLOCK.containsKey(id)) return null;
                    // Names are mapped to the current runtime block ids, so stored files don't
                    // depend on numeric ids staying the same between runs.
                    blocks[i] = BuiltInRegistries.BLOCK.getId(BuiltInRegistries.BLOCK.getValue(id));
                }
                long[] present = new long[4];
                for (int i = 0; i < present.length; i++) present[i] = in.readLong();
                ChunkSummary[] summaries = new ChunkSummary[REGION * REGION];
                for (int i = 0; i < summaries.length; i++) {
                    // Slot i is bit i & 63 of word i >> 6; slot 70 is bit 6 of word 1.
                    if ((present[i >> 6] & (1L << (i & 63))) != 0) {
                        summaries[i] = ChunkSummary.read(in, palette, blocks, level.getMinY(), level.getMaxY());
                    }
                }
                return summaries;
            }
        } catch (IOException | RuntimeException e) {
            LOGGER.debug("Ignoring broken virtual region {}", file, e);
            return null;
        }
    }

    /**
     * Writes the layout that read expects. Biomes without a registry key get no palette entry.
     * Errors are logged and dropped, and the region stays cached in memory.
     */
    private void write(ServerLevel level, Key key, ChunkSummary[] summaries) {
        Path file = file(key);
        if (file == null) return;
        try {
            Object2IntOpenHashMap<Holder<Biome>> palette = new Object2IntOpenHashMap<>();
            List<Holder<Biome>> ordered = new ArrayList<>();
            for (ChunkSummary summary : summaries) {
                if (summary == null) continue;
                summary.collectBiomes(biome -> {
                    if (!palette.containsKey(biome) && biome.unwrapKey().isPresent()) {
                        palette.put(biome, ordered.size());
                        ordered.add(biome);
                    }
                });
            }
            Int2IntOpenHashMap blockPalette = new Int2IntOpenHashMap();
            IntArrayList blocks = new IntArrayList();
            for (ChunkSummary summary : summaries) {
                if (summary == null) continue;
                summary.collectBlocks(block -> {
                    if (!blockPalette.containsKey(block)) {
                        blockPalette.put(block, blocks.size());
                        blocks.add(block);
                    }
                });
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(64 * 1024);
            DataOutputStream header = new DataOutputStream(bytes);
            header.writeInt(MAGIC);
            header.writeInt(FORMAT);
            header.writeLong(seed);
            // Flushed before the compressing stream wraps the same buffer, so the header bytes
            // come first and stay uncompressed.
            header.flush();
            try (DataOutputStream out = new DataOutputStream(Zip.compress(bytes))) {
                out.writeShort(ordered.size());
                for (Holder<Biome> biome : ordered) {
                    byte[] text = biome.unwrapKey().orElseThrow().identifier().toString().getBytes(StandardCharsets.UTF_8);
                    out.writeShort(text.length);
                    out.write(text);
                }
                out.writeShort(blocks.size());
                for (int block : blocks) {
                    byte[] text = BuiltInRegistries.BLOCK.getKey(BuiltInRegistries.BLOCK.byId(block)).toString()
                            .getBytes(StandardCharsets.UTF_8);
                    out.writeShort(text.length);
                    out.write(text);
                }
                long[] present = new long[4];
                for (int i = 0; i < summaries.length; i++) {
                    if (summaries[i] != null) present[i >> 6] |= 1L << (i & 63);
                }
                for (long word : present) out.writeLong(word);
                for (ChunkSummary summary : summaries) if (summary != null) summary.write(out, palette, blockPalette);
            }
            Files.createDirectories(file.getParent());
            // Written to a sibling temp file and then moved over the target, so a reader never
            // sees a half-written region.
            Path temp = file.resolveSibling(file.getFileName() + ".tmp");
            Files.write(temp, bytes.toByteArray());
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException | RuntimeException e) {
            LOGGER.debug("Could not save virtual region {}", file, e);
        }
    }

    /**
     * Value equality on dimension and region coordinates drives the memory map, the generating set
     * and lock striping.
     */
    private record Key(Identifier dimension, int x, int z) {
    }
}

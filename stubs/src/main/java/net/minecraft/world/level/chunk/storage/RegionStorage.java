// Stand-in for Minecraft's region storage: saves chunks into region/r.X.Z.mca files (32x32 chunks each) in the stand-in's own format.
package net.minecraft.world.level.chunk.storage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.SimpleBitStorage;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.levelgen.Heightmap;

import org.jspecify.annotations.Nullable;

/**
 * A region file is the magic number, the chunk count, then per chunk its index in the region
 * (x + z * 32), its length and its deflated data: the lowest section y, the section count, each
 * section's block states and biomes by name (see PalettedContainer.write), then the
 * WORLD_SURFACE heightmap's bit width and packed values.
 */
public final class RegionStorage {
    /**
     * Files use the stub's own layout: a magic number, a count, then whole deflated chunk records.
     * The game's region files use a sector offset table, timestamps and NBT chunk data.
     */
    private static final int MAGIC = 0x46505247;
    private final Path folder;
    private final Registry<Biome> biomes;

    /** {@code folder} is the dimension's region folder. */
    public RegionStorage(Path folder, Registry<Biome> biomes) {
        this.folder = folder;
        this.biomes = biomes;
    }

    /** A saved chunk: its sections from {@code minSectionY} up and its WORLD_SURFACE heightmap (relative to the lowest y). */
    public record SavedChunk(LevelChunkSection[] sections, int minSectionY, SimpleBitStorage worldSurface) {
    }

    public Path regionFile(int chunkX, int chunkZ) {
        return folder.resolve("r." + (chunkX >> 5) + "." + (chunkZ >> 5) + ".mca");
    }

    /** Writes the chunks, each region file once. */
    public synchronized void write(Collection<? extends ChunkAccess> chunks) throws IOException {
        Map<Path, Map<Integer, byte[]>> byFile = new HashMap<>();
        for (ChunkAccess chunk : chunks) {
            ChunkPos pos = chunk.getPos();
            Path file = regionFile(pos.x(), pos.z());
            Map<Integer, byte[]> entries = byFile.get(file);
            if (entries == null) {
                byFile.put(file, entries = readEntries(file));
            }
            entries.put(index(pos), encode(chunk));
        }
        Files.createDirectories(folder);
        for (Map.Entry<Path, Map<Integer, byte[]>> file : byFile.entrySet()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(MAGIC);
            out.writeInt(file.getValue().size());
            for (Map.Entry<Integer, byte[]> entry : file.getValue().entrySet()) {
                out.writeInt(entry.getKey());
                out.writeInt(entry.getValue().length);
                out.write(entry.getValue());
            }
            Path temp = file.getKey().resolveSibling(file.getKey().getFileName() + ".tmp");
            Files.write(temp, bytes.toByteArray());
            Files.move(temp, file.getKey(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        }
    }

    /** The saved chunk, or null when its region file does not hold it. */
    public synchronized @Nullable SavedChunk read(ChunkPos pos) throws IOException {
        Path file = regionFile(pos.x(), pos.z());
        if (!Files.isRegularFile(file)) {
            return null;
        }
        byte[] data = readEntries(file).get(index(pos));
        return data == null ? null : decode(data);
    }

    private static int index(ChunkPos pos) {
        return (pos.x() & 31) + (pos.z() & 31) * 32;
    }

    private static Map<Integer, byte[]> readEntries(Path file) throws IOException {
        Map<Integer, byte[]> entries = new TreeMap<>();
        if (!Files.isRegularFile(file)) {
            return entries;
        }
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(Files.readAllBytes(file)))) {
            if (in.readInt() != MAGIC) {
                throw new IOException("Not a region file: " + file);
            }
            for (int count = in.readInt(); count > 0; count--) {
                int index = in.readInt();
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                entries.put(index, data);
            }
        }
        return entries;
    }

    private byte[] encode(ChunkAccess chunk) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(new DeflaterOutputStream(bytes))) {
            out.writeInt(chunk.getMinSectionY());
            out.writeInt(chunk.getSections().length);
            for (LevelChunkSection section : chunk.getSections()) {
                // Only the block's id is written, so block state properties are lost and decode
                // gives each block its default state. The game's saves keep each state's
                // properties.
                section.getStates().write(out, state -> BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString());
                section.getBiomes().write(out, biome -> biome.unwrapKey().orElseThrow().identifier().toString());
            }
            chunk.getHeight(Heightmap.Types.WORLD_SURFACE, 0, 0);
            // Only the WORLD_SURFACE heightmap is saved. The game's chunk data also keeps the
            // other heightmaps, entities, block entities, light and pending ticks.
            SimpleBitStorage surface = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.WORLD_SURFACE).getRawData();
            out.writeByte(surface.getBits());
            for (long word : surface.getRaw()) {
                out.writeLong(word);
            }
        }
        return bytes.toByteArray();
    }

    private SavedChunk decode(byte[] data) throws IOException {
        try (DataInputStream in = new DataInputStream(new InflaterInputStream(new ByteArrayInputStream(data)))) {
            int minSectionY = in.readInt();
            LevelChunkSection[] sections = new LevelChunkSection[in.readInt()];
            for (int i = 0; i < sections.length; i++) {
                PalettedContainer<BlockState> states = PalettedContainer.read(in, LevelChunkSection.SECTION_SIZE, name -> {
                    Block block = BuiltInRegistries.BLOCK.getValue(Identifier.parse(name));
                    if (block == null) {
                        throw new IllegalArgumentException("Unknown block " + name);
                    }
                    return block.defaultBlockState();
                });
                PalettedContainer<Holder<Biome>> biomes = PalettedContainer.read(in, LevelChunkSection.BIOME_SIZE,
                        name -> this.biomes.get(Identifier.parse(name)).orElseThrow(() -> new IllegalArgumentException("Unknown biome " + name)));
                sections[i] = new LevelChunkSection(states, biomes);
            }
            int bits = in.readUnsignedByte();
            SimpleBitStorage surface = new SimpleBitStorage(bits, 256);
            for (int i = 0; i < surface.getRaw().length; i++) {
                surface.getRaw()[i] = in.readLong();
            }
            return new SavedChunk(sections, minSectionY, surface);
        } catch (IllegalArgumentException e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}

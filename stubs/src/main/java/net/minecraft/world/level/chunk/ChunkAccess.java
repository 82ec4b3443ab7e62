// Stand-in for Minecraft's ChunkAccess: a chunk at any stage: its sections, heightmaps, biomes and structure data.
package net.minecraft.world.level.chunk;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.blending.BlendingData;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

import org.jspecify.annotations.Nullable;

public abstract class ChunkAccess implements LevelHeightAccessor {
    protected final ChunkPos chunkPos;
    protected final LevelHeightAccessor levelHeightAccessor;
    protected final LevelChunkSection[] sections;
    protected final Map<Heightmap.Types, Heightmap> heightmaps = new EnumMap<>(Heightmap.Types.class);
    private final Map<Structure, StructureStart> structureStarts = new HashMap<>();
    private final Map<Structure, LongSet> structureReferences = new HashMap<>();
    private volatile boolean unsaved = true;

    /** Missing sections (a null array or null entries) are made empty by {@code factory}. */
    protected ChunkAccess(ChunkPos pos, UpgradeData upgradeData, LevelHeightAccessor heightAccessor,
            @Nullable PalettedContainerFactory factory, LevelChunkSection @Nullable [] sections,
            @Nullable BlendingData blendingData) {
        this.chunkPos = pos;
        this.levelHeightAccessor = heightAccessor;
        this.sections = new LevelChunkSection[heightAccessor.getHeight() >> 4];
        for (int i = 0; i < this.sections.length; i++) {
            LevelChunkSection section = sections != null && i < sections.length ? sections[i] : null;
            this.sections[i] = section != null ? section : new LevelChunkSection(factory);
        }
    }

    public ChunkPos getPos() {
        return chunkPos;
    }

    @Override
    public int getMinY() {
        return levelHeightAccessor.getMinY();
    }

    @Override
    public int getHeight() {
        return levelHeightAccessor.getHeight();
    }

    public LevelHeightAccessor getHeightAccessorForGeneration() {
        return this;
    }

    public LevelChunkSection[] getSections() {
        return sections;
    }

    public LevelChunkSection getSection(int index) {
        return sections[index];
    }

    public int getSectionIndex(int y) {
        return (y >> 4) - getMinSectionY();
    }

    public int getSectionIndexFromSectionY(int sectionY) {
        return sectionY - getMinSectionY();
    }

    /** The block at {@code pos}; air outside the height range. */
    public BlockState getBlockState(BlockPos pos) {
        int y = pos.getY();
        if (y < getMinY() || y > getMaxY()) {
            return Blocks.AIR.defaultBlockState();
        }
        return sections[getSectionIndex(y)].getBlockState(pos.getX() & 15, y & 15, pos.getZ() & 15);
    }

    /** Sets a block (world coordinates) and returns the state it replaced; see the subclasses for null. */
    public abstract @Nullable BlockState setBlockState(BlockPos pos, BlockState state, int flags);

    public abstract ChunkStatus getPersistedStatus();

    public Heightmap getOrCreateHeightmapUnprimed(Heightmap.Types type) {
        synchronized (heightmaps) {
            return heightmaps.computeIfAbsent(type, t -> new Heightmap(this, t));
        }
    }

    public boolean hasPrimedHeightmap(Heightmap.Types type) {
        synchronized (heightmaps) {
            return heightmaps.containsKey(type);
        }
    }

    /** The y of the highest block of the kind in the column (local or world x and z), minY - 1 for none. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        if (!hasPrimedHeightmap(type)) {
            Heightmap.primeHeightmaps(this, Set.of(type));
        }
        return getOrCreateHeightmapUnprimed(type).getFirstAvailable(x & 15, z & 15) - 1;
    }

    /** Passes a block change in this chunk on to its heightmaps. */
    protected void updateHeightmaps(BlockPos pos, BlockState state) {
        synchronized (heightmaps) {
            for (Heightmap heightmap : heightmaps.values()) {
                heightmap.update(pos.getX() & 15, pos.getY(), pos.getZ() & 15, state);
            }
        }
    }

    /** The biome at quart coordinates, the y clamped into the chunk. */
    public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ) {
        int minQuart = getMinY() >> 2;
        int y = Math.clamp(quartY, minQuart, minQuart + (getHeight() >> 2) - 1);
        return sections[(y >> 2) - getMinSectionY()].getNoiseBiome(quartX & 3, y & 3, quartZ & 3);
    }

    public void fillBiomesFromNoise(BiomeResolver resolver) {
        for (int i = 0; i < sections.length; i++) {
            sections[i].fillBiomesFromNoise(resolver, chunkPos.x() << 2, (getMinSectionY() + i) << 2, chunkPos.z() << 2);
        }
    }

    /** Adds every biome in the sections' palettes. */
    public void collectBiomesInPalette(Set<Holder<Biome>> output) {
        for (LevelChunkSection section : sections) {
            output.addAll(section.getBiomes().palette());
        }
    }

    public synchronized @Nullable StructureStart getStartForStructure(Structure structure) {
        return structureStarts.get(structure);
    }

    public synchronized void setStartForStructure(Structure structure, StructureStart start) {
        structureStarts.put(structure, start);
    }

    public synchronized Map<Structure, StructureStart> getAllStarts() {
        return Map.copyOf(structureStarts);
    }

    public synchronized void setAllStarts(Map<Structure, StructureStart> starts) {
        structureStarts.clear();
        structureStarts.putAll(starts);
    }

    public synchronized LongSet getReferencesForStructure(Structure structure) {
        return new LongOpenHashSet(structureReferences.getOrDefault(structure, LongSet.of()));
    }

    /** Notes that the start of {@code structure} in chunk {@code startChunk} (packed) reaches into this chunk. */
    public synchronized void addReferenceForStructure(Structure structure, long startChunk) {
        structureReferences.computeIfAbsent(structure, s -> new LongOpenHashSet()).add(startChunk);
    }

    public synchronized Map<Structure, LongSet> getAllReferences() {
        return Map.copyOf(structureReferences);
    }

    public boolean isUnsaved() {
        return unsaved;
    }

    public void markUnsaved() {
        unsaved = true;
    }

    /** Clears the unsaved mark; true when it was set. */
    public boolean tryMarkSaved() {
        boolean was = unsaved;
        unsaved = false;
        return was;
    }
}

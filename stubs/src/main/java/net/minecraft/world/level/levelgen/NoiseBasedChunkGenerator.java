// Stand-in for Minecraft's NoiseBasedChunkGenerator: terrain where the final density is positive, fluid below the sea level, the surface by the material rule.
package net.minecraft.world.level.levelgen;

import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;
import net.minecraft.world.level.levelgen.material.MaterialSystem;
import net.minecraft.world.level.levelgen.material.rule.MaterialRule;

public class NoiseBasedChunkGenerator extends ChunkGenerator {
    private final Holder<NoiseGeneratorSettings> settings;
    /** The settings' fluid up to their sea level, everywhere. */
    private final Supplier<Aquifer.FluidPicker> globalFluidPicker;
    private final MaterialSystem materialSystem;

    public NoiseBasedChunkGenerator(BiomeSource biomeSource, Holder<NoiseGeneratorSettings> settings) {
        super(biomeSource);
        this.settings = settings;
        // Every column gets this one fluid level. The game's generator also fills open space below
        // y -54 (when that is below the sea level) with lava, which this picker never returns.
        Aquifer.FluidStatus sea = new Aquifer.FluidStatus(settings.value().seaLevel(), settings.value().defaultFluid());
        Aquifer.FluidPicker picker = (x, y, z) -> sea;
        this.globalFluidPicker = () -> picker;
        this.materialSystem = new MaterialSystem(settings.value().defaultBlock());
    }

    public Holder<NoiseGeneratorSettings> generatorSettings() {
        return settings;
    }

    /** Outside the noise settings' range the column is air. */
    @Override
    public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor height, RandomState randomState) {
        NoiseGeneratorSettings settings = this.settings.value();
        DensitySampler density = randomState.getSampler(settings.noiseRouter().finalDensity());
        SamplerContext context = SamplerContext.builder().enableCaches().build();
        int noiseMinY = settings.noiseSettings().minY();
        int noiseMaxY = noiseMinY + settings.noiseSettings().height() - 1;
        BlockState[] states = new BlockState[height.getHeight()];
        for (int i = 0; i < states.length; i++) {
            int y = height.getMinY() + i;
            if (y < noiseMinY || y > noiseMaxY) {
                states[i] = Blocks.AIR.defaultBlockState();
            } else if (density.sampleValue(context, x, y, z) > 0.0F) {
                states[i] = settings.defaultBlock();
            } else {
                states[i] = y < settings.seaLevel() ? settings.defaultFluid() : Blocks.AIR.defaultBlockState();
            }
        }
        return new NoiseColumn(height.getMinY(), states);
    }

    /** Fills the whole noise range (within the chunk's heights). */
    @Override
    public void fillFromNoise(Blender blender, RandomState randomState, StructureManager structureManager, ChunkAccess chunk) {
        // This fills the chunk on the calling thread and returns nothing. The game's method
        // returns a future of the chunk and does the fill on a worker executor.
        NoiseSettings range = settings.value().noiseSettings().clampToHeightAccessor(chunk.getHeightAccessorForGeneration());
        if (range.height() == 0) {
            return;
        }
        ChunkPos pos = chunk.getPos();
        DensityVolume volume = new DensityVolume(16, range.height(), 16, pos.getMinBlockX(), range.minY(), pos.getMinBlockZ());
        try (NoiseChunk noiseChunk = new NoiseChunk(randomState, Beardifier.forStructuresInChunk(structureManager, pos),
                settings.value(), globalFluidPicker.get(), blender, volume)) {
            doFill(noiseChunk, chunk);
        }
    }

    /** Writes the noise chunk's solid and fluid blocks (air is left as it is) and keeps the generation heightmaps. */
    private void doFill(NoiseChunk noiseChunk, ChunkAccess chunk) {
        DensityVolume volume = noiseChunk.volume();
        Heightmap surface = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.WORLD_SURFACE_WG);
        Heightmap oceanFloor = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.OCEAN_FLOOR_WG);
        for (int y = 0; y < volume.sizeY(); y++) {
            int blockY = volume.blockY(y);
            LevelChunkSection section = chunk.getSection(chunk.getSectionIndex(blockY));
            for (int z = 0; z < volume.sizeZ(); z++) {
                for (int x = 0; x < volume.sizeX(); x++) {
                    BlockState state = noiseChunk.getState(x, y, z);
                    if (!state.isAir()) {
                        section.setBlockState(x, blockY & 15, z, state);
                        surface.update(x, blockY, z, state);
                        oceanFloor.update(x, blockY, z, state);
                    }
                }
            }
        }
    }

    @Override
    public void buildSurface(WorldGenRegion region, StructureManager structureManager, RandomState randomState, ChunkAccess chunk) {
        ChunkPos pos = chunk.getPos();
        DensityVolume volume = new DensityVolume(16, chunk.getHeight(), 16, pos.getMinBlockX(), chunk.getMinY(), pos.getMinBlockZ());
        try (NoiseChunk noiseChunk = new NoiseChunk(randomState, Beardifier.forStructuresInChunk(structureManager, pos),
                settings.value(), globalFluidPicker.get(), Blender.empty(), volume)) {
            buildSurface(chunk, noiseChunk, randomState, region.getBiomeManager(), Set.of(), settings.value().materialRule().value());
        }
    }

    /**
     * Lays the surface by the rule. The noise chunk is not sampled and the possible biomes need no
     * preparation here: the stand-in's rules read only the surface biome and the depth.
     */
    private void buildSurface(ChunkAccess chunk, NoiseChunk noiseChunk, RandomState randomState, BiomeManager biomeManager,
            Set<Holder<Biome>> surfaceBiomes, MaterialRule surfaceRule) {
        materialSystem.buildSurface(biomeManager, chunk, surfaceRule);
    }
}

// Stand-in for Minecraft's ChunkPyramid: the steps that take a chunk from empty to full, each with the work it does.
package net.minecraft.world.level.chunk.status;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.level.GenerationChunkHolder;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.util.StaticCache2D;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * Terrain needs the biomes of the chunks around (its surface reads them); features need the
 * terrain around and may write one chunk out. The other steps need only their own chunk.
 */
public final class ChunkPyramid {
    /**
     * There are only six steps here. The game's pyramid splits terrain into noise, surface and
     * carvers, and adds light and spawn steps between features and full.
     */
    public static final ChunkPyramid GENERATION_PYRAMID = new ChunkPyramid(List.of(
            new ChunkStep(ChunkStatus.STRUCTURE_STARTS, needs(ChunkStatus.EMPTY), 0, ChunkPyramid::structureStarts),
            new ChunkStep(ChunkStatus.STRUCTURE_REFERENCES, needs(ChunkStatus.STRUCTURE_STARTS), 0, ChunkPyramid::structureReferences),
            new ChunkStep(ChunkStatus.BIOMES, needs(ChunkStatus.STRUCTURE_REFERENCES), 0, ChunkPyramid::biomes),
            new ChunkStep(ChunkStatus.TERRAIN, needs(ChunkStatus.BIOMES, ChunkStatus.BIOMES), 0, ChunkPyramid::terrain),
            new ChunkStep(ChunkStatus.FEATURES, needs(ChunkStatus.TERRAIN, ChunkStatus.TERRAIN), 1, ChunkPyramid::features),
            new ChunkStep(ChunkStatus.FULL, needs(ChunkStatus.FEATURES), 0, ChunkPyramid::full)));

    private final Map<ChunkStatus, ChunkStep> steps = new HashMap<>();

    private ChunkPyramid(List<ChunkStep> steps) {
        steps.forEach(step -> this.steps.put(step.targetStatus(), step));
    }

    public ChunkStep getStepTo(ChunkStatus status) {
        ChunkStep step = steps.get(status);
        if (step == null) {
            throw new IllegalArgumentException("No step reaches " + status);
        }
        return step;
    }

    private static ChunkDependencies needs(ChunkStatus... byDistance) {
        return new ChunkDependencies(List.of(byDistance));
    }

    private static WorldGenRegion region(ServerLevel level, ChunkStep step, StaticCache2D<GenerationChunkHolder> cache, ChunkAccess chunk) {
        return new WorldGenRegion(level, cache, step, chunk);
    }

    private static ChunkAccess structureStarts(ServerLevel level, ChunkStep step, StaticCache2D<GenerationChunkHolder> cache, ChunkAccess chunk) {
        ServerChunkCache source = level.getChunkSource();
        StructureTemplateManager templates = level.getServer() != null
                ? level.getServer().getStructureTemplateManager() : new StructureTemplateManager();
        // This stub always creates structures, while the game's step does so only when the world's
        // options allow structure generation.
        source.getGenerator().createStructures(level.registryAccess(), source.getGeneratorState(), level.structureManager(),
                chunk, templates, level.dimension());
        return done(chunk, step);
    }

    private static ChunkAccess structureReferences(ServerLevel level, ChunkStep step, StaticCache2D<GenerationChunkHolder> cache, ChunkAccess chunk) {
        WorldGenRegion region = region(level, step, cache, chunk);
        level.getChunkSource().getGenerator().createReferences(region, level.structureManager().forWorldGenRegion(region), chunk);
        return done(chunk, step);
    }

    private static ChunkAccess biomes(ServerLevel level, ChunkStep step, StaticCache2D<GenerationChunkHolder> cache, ChunkAccess chunk) {
        WorldGenRegion region = region(level, step, cache, chunk);
        // This step and terrain pass Blender.empty(), so nothing is blended, while the game's
        // steps pass Blender.of for the region.
        level.getChunkSource().getGenerator().createBiomes(level.getChunkSource().randomState(), Blender.empty(),
                level.structureManager().forWorldGenRegion(region), chunk);
        return done(chunk, step);
    }

    private static ChunkAccess terrain(ServerLevel level, ChunkStep step, StaticCache2D<GenerationChunkHolder> cache, ChunkAccess chunk) {
        WorldGenRegion region = region(level, step, cache, chunk);
        StructureManager structures = level.structureManager().forWorldGenRegion(region);
        level.getChunkSource().getGenerator().fillFromNoise(Blender.empty(), level.getChunkSource().randomState(), structures, chunk);
        level.getChunkSource().getGenerator().buildSurface(region, structures, level.getChunkSource().randomState(), chunk);
        return done(chunk, step);
    }

    private static ChunkAccess features(ServerLevel level, ChunkStep step, StaticCache2D<GenerationChunkHolder> cache, ChunkAccess chunk) {
        WorldGenRegion region = region(level, step, cache, chunk);
        Heightmap.primeHeightmaps(chunk, EnumSet.of(Heightmap.Types.MOTION_BLOCKING, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                Heightmap.Types.OCEAN_FLOOR, Heightmap.Types.WORLD_SURFACE));
        level.getChunkSource().getGenerator().applyBiomeDecoration(region, chunk, level.structureManager().forWorldGenRegion(region));
        return done(chunk, step);
    }

    private static ChunkAccess full(ServerLevel level, ChunkStep step, StaticCache2D<GenerationChunkHolder> cache, ChunkAccess chunk) {
        return new LevelChunk(level, (ProtoChunk) chunk);
    }

    private static ChunkAccess done(ChunkAccess chunk, ChunkStep step) {
        ((ProtoChunk) chunk).setPersistedStatus(step.targetStatus());
        return chunk;
    }
}

// Stand-in for Minecraft's NoiseChunk: the terrain density over a box of blocks, sampled once, and the block each position gets from it.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.densityfunction.DensityBuffer;
import net.minecraft.world.level.levelgen.densityfunction.DensityBufferPool;
import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;

import org.jspecify.annotations.Nullable;

/** Solid (the default block) where the density is positive, else the fluid picker's fluid or air. */
public final class NoiseChunk implements AutoCloseable {
    private final RandomState randomState;
    private final Beardifier beardifier;
    private final NoiseGeneratorSettings settings;
    private final Aquifer.FluidPicker fluidPicker;
    private final Blender blender;
    private final DensityVolume volume;
    private @Nullable DensityBufferPool pool;
    private @Nullable DensityBuffer density;
    private @Nullable DensityBuffer caves;

    public NoiseChunk(RandomState randomState, Beardifier beardifier, NoiseGeneratorSettings settings,
            Aquifer.FluidPicker fluidPicker, Blender blender, DensityVolume volume) {
        this.randomState = randomState;
        this.beardifier = beardifier;
        this.settings = settings;
        this.fluidPicker = fluidPicker;
        this.blender = blender;
        this.volume = volume;
    }

    public DensityVolume volume() {
        return volume;
    }

    /** The density at the volume's indices; the whole box is sampled on the first call. */
    public float density(int x, int y, int z) {
        if (density == null) {
            pool = randomState.acquireDensityBufferPool();
            SamplerContext context = SamplerContext.builder().enableCaches().useBufferArena(pool).build();
            density = context.allocate(volume.size());
            randomState.getSampler(settings.noiseRouter().finalDensity()).sampleVolume(context, density, volume);
            if (settings.caves().isPresent()) {
                caves = context.allocate(volume.size());
                randomState.getSampler(settings.caves().get()).sampleVolume(context, caves, volume);
            }
        }
        int index = volume.indexUnchecked(x, y, z);
        float value = density.get(index);
        if (caves != null) {
            value = Math.min(value, -caves.get(index));
        }
        return blender.blendDensity(value + beardifier.compute(volume.blockX(x), volume.blockY(y), volume.blockZ(z)));
    }

    /** The block at the volume's indices. */
    public BlockState getState(int x, int y, int z) {
        if (density(x, y, z) > 0.0F) {
            return settings.defaultBlock();
        }
        int blockY = volume.blockY(y);
        return fluidPicker.computeFluid(volume.blockX(x), blockY, volume.blockZ(z)).at(blockY);
    }

    /** Hands the buffers back to the random state's pools. */
    @Override
    public void close() {
        if (pool != null) {
            pool.release(density);
            if (caves != null) {
                pool.release(caves);
            }
            randomState.releaseDensityBufferPool(pool);
            pool = null;
            density = null;
            caves = null;
        }
    }
}

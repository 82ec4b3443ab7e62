// Stand-in for Minecraft's DensitySampler: a density function bound to a seed, sampled at points or over volumes.
package net.minecraft.world.level.levelgen.densityfunction;

public final class DensitySampler {
    private final DensityFunction function;

    /** {@code function} must already be bound (see RandomState.getSampler). */
    public DensitySampler(DensityFunction function) {
        this.function = function;
    }

    public float sampleValue(SamplerContext context, int x, int y, int z) {
        return function.compute(context, x, y, z);
    }

    /** Fills the buffer at the volume's indices, column by column so flat caches hit. */
    public void sampleVolume(SamplerContext context, DensityBuffer buffer, DensityVolume volume) {
        for (int z = 0; z < volume.sizeZ(); z++) {
            for (int x = 0; x < volume.sizeX(); x++) {
                for (int y = 0; y < volume.sizeY(); y++) {
                    buffer.set(volume.indexUnchecked(x, y, z),
                        function.compute(context, volume.blockX(x), volume.blockY(y), volume.blockZ(z)));
                }
            }
        }
    }

    public Bound bind(SamplerContext context) {
        return new Bound(this, context);
    }

    /** A sampler together with the context it samples in. */
    public record Bound(DensitySampler sampler, SamplerContext context) {
        public float sampleValue(int x, int y, int z) {
            return sampler.sampleValue(context, x, y, z);
        }

        public void sampleVolume(DensityBuffer buffer, DensityVolume volume) {
            sampler.sampleVolume(context, buffer, volume);
        }
    }
}

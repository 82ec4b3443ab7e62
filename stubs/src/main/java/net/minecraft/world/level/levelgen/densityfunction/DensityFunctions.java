// Stand-in for Minecraft's DensityFunctions: the kinds of density function the stand-in worlds are built from.
package net.minecraft.world.level.levelgen.densityfunction;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Mth;
import net.minecraft.world.level.levelgen.synth.NormalNoise;
import net.minecraft.world.level.levelgen.synth.SimplexNoise;

import org.jspecify.annotations.Nullable;

public final class DensityFunctions {
    private DensityFunctions() {
    }

    public static DensityFunction constant(float value) {
        return new Constant(value);
    }

    public static DensityFunction add(DensityFunction a, DensityFunction b) {
        return new Ap2(Ap2.Type.ADD, a, b);
    }

    public static DensityFunction mul(DensityFunction a, DensityFunction b) {
        return new Ap2(Ap2.Type.MUL, a, b);
    }

    public static DensityFunction max(DensityFunction a, DensityFunction b) {
        return new Ap2(Ap2.Type.MAX, a, b);
    }

    /** {@code a} where t is 0, {@code b} where t is 1. */
    public static DensityFunction lerp(DensityFunction t, DensityFunction a, DensityFunction b) {
        // Minecraft builds this as a*(1-t) + b*t with t cached once; this form computes a twice
        // and can round differently.
        return add(a, mul(t, add(b, mul(constant(-1.0F), a))));
    }

    /** Noise scaled by xzScale horizontally and yScale vertically; yScale 0 makes it flat. */
    public static DensityFunction noise(ResourceKey<NormalNoise.NoiseParameters> key, float xzScale, float yScale) {
        return new Noise(key, xzScale, yScale, null);
    }

    public static DensityFunction yClampedGradient(int fromY, int toY, float fromValue, float toValue) {
        return new YClampedGradient(fromY, toY, fromValue, toValue);
    }

    public static DensityFunction flatCache(DensityFunction argument) {
        return new FlatCache(argument);
    }

    public static DensityFunction endIslands() {
        return new EndIslands(null);
    }

    public record Constant(float value) implements DensityFunction {
        @Override
        public float compute(SamplerContext context, int x, int y, int z) {
            return value;
        }

        @Override
        public int domainAxes() {
            return 0;
        }

        @Override
        public DensityFunction rewriteChildren(DfRewriteRule rule) {
            return this;
        }
    }

    /** fromValue at fromY and below, toValue at toY and above, linear between. */
    public record YClampedGradient(int fromY, int toY, float fromValue, float toValue) implements DensityFunction {
        @Override
        public float compute(SamplerContext context, int x, int y, int z) {
            return Mth.lerp(Mth.clamp((y - fromY) / (float) (toY - fromY), 0.0F, 1.0F), fromValue, toValue);
        }

        @Override
        public int domainAxes() {
            return Y;
        }

        @Override
        public DensityFunction rewriteChildren(DfRewriteRule rule) {
            return this;
        }
    }

    public record Ap2(Type type, DensityFunction a, DensityFunction b) implements DensityFunction {
        /**
         * Minecraft's type also has MIN.
         */
        public enum Type { ADD, MUL, MAX }

        @Override
        public float compute(SamplerContext context, int x, int y, int z) {
            float first = a.compute(context, x, y, z);
            // Minecraft skips b for MUL when a gives 0 and for MAX when a exceeds b's maximum;
            // here b is always computed.
            float second = b.compute(context, x, y, z);
            return switch (type) {
                case ADD -> first + second;
                case MUL -> first * second;
                case MAX -> Math.max(first, second);
            };
        }

        @Override
        public int domainAxes() {
            return a.domainAxes() | b.domainAxes();
        }

        @Override
        public DensityFunction rewriteChildren(DfRewriteRule rule) {
            return new Ap2(type, rule.rewrite(a), rule.rewrite(b));
        }
    }

    /** A registered noise; {@code noise} is set when a RandomState binds it. */
    public record Noise(ResourceKey<NormalNoise.NoiseParameters> key, float xzScale, float yScale,
            @Nullable NormalNoise noise) implements DensityFunction {
        public Noise bind(NormalNoise noise) {
            return new Noise(key, xzScale, yScale, noise);
        }

        @Override
        public float compute(SamplerContext context, int x, int y, int z) {
            return noise == null ? 0.0F : (float) noise.get(x * (double) xzScale, y * (double) yScale, z * (double) xzScale);
        }

        @Override
        public int domainAxes() {
            return yScale == 0.0F ? X | Z : X | Y | Z;
        }

        @Override
        public DensityFunction rewriteChildren(DfRewriteRule rule) {
            return this;
        }
    }

    /** Its argument at y 0, kept per column in a caching context. */
    public record FlatCache(DensityFunction argument) implements DensityFunction {
        @Override
        public float compute(SamplerContext context, int x, int y, int z) {
            // Minecraft caches one value per 4-by-4 block cell inside a noise chunk; this caches
            // each block column, and only when the context's caches are on.
            long key = (long) x << 32 | z & 0xFFFFFFFFL;
            float[] cached = context.lookup(this, key);
            if (cached == null) {
                cached = new float[]{argument.compute(context, x, 0, z)};
                context.store(this, key, cached);
            }
            return cached[0];
        }

        @Override
        public int domainAxes() {
            return argument.domainAxes() & ~Y;
        }

        @Override
        public DensityFunction rewriteChildren(DfRewriteRule rule) {
            return new FlatCache(rule.rewrite(argument));
        }
    }

    /** A function registered under a key, used by reference. */
    public record HolderHolder(Holder<DensityFunction> function) implements DensityFunction {
        @Override
        public float compute(SamplerContext context, int x, int y, int z) {
            return function.value().compute(context, x, y, z);
        }

        @Override
        public int domainAxes() {
            return function.value().domainAxes();
        }

        @Override
        public DensityFunction rewriteChildren(DfRewriteRule rule) {
            DensityFunction rewritten = rule.rewrite(function.value());
            return rewritten == function.value() ? this : new HolderHolder(Holder.direct(rewritten));
        }
    }

    /**
     * The End's island field: 100 minus the distance from the origin for the main island, small
     * islands where the noise of a 16-block cell beyond 1024 blocks is below -0.9, in (-0.85, 0.57).
     */
    public record EndIslands(@Nullable SimplexNoise noise) implements DensityFunction {
        private static final int REACH = 12;

        @Override
        public float compute(SamplerContext context, int x, int y, int z) {
            // Unlike Minecraft, whose island function is seeded even before a RandomState binds
            // it, an unbound one here gives 0.
            if (noise == null) {
                return 0.0F;
            }
            // Minecraft uses 8 times the distance in 8-block sections, which changes in steps;
            // block distance here gives nearly the same value, smoothly.
            float value = Mth.clamp(100.0F - Mth.sqrt((float) x * x + (float) z * z), -100.0F, 80.0F);
            int sectionX = x / 8;
            int sectionZ = z / 8;
            for (int xo = -REACH; xo <= REACH; xo++) {
                for (int zo = -REACH; zo <= REACH; zo++) {
                    long cellX = sectionX / 2 + xo;
                    long cellZ = sectionZ / 2 + zo;
                    if (cellX * cellX + cellZ * cellZ > 4096L && noise.get(cellX, cellZ) < -0.9) {
                        // Island size 9..21: how fast the island falls off with distance.
                        float size = (Math.abs(cellX) * 3439.0F + Math.abs(cellZ) * 147.0F) % 13.0F + 9.0F;
                        float dx = sectionX % 2 - xo * 2;
                        float dz = sectionZ % 2 - zo * 2;
                        value = Math.max(value, Mth.clamp(100.0F - Mth.sqrt(dx * dx + dz * dz) * size, -100.0F, 80.0F));
                    }
                }
            }
            return (value - 8.0F) / 128.0F;
        }

        @Override
        public int domainAxes() {
            return X | Z;
        }

        @Override
        public DensityFunction rewriteChildren(DfRewriteRule rule) {
            return this;
        }
    }
}

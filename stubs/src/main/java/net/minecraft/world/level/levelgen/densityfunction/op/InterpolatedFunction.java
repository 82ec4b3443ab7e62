// Stand-in for Minecraft's InterpolatedFunction: its argument sampled at the corners of 4x8x4 cells and blended trilinearly between them.
package net.minecraft.world.level.levelgen.densityfunction.op;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DfRewriteRule;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;

public record InterpolatedFunction(DensityFunction argument) implements DensityFunction {
    /**
     * Minecraft takes the cell size from the world's noise settings, 8 wide and 4 high in the End;
     * here every world uses 4 by 8.
     */
    private static final int WIDTH = 4;
    private static final int HEIGHT = 8;

    @Override
    public float compute(SamplerContext context, int x, int y, int z) {
        int cellX = Math.floorDiv(x, WIDTH);
        int cellY = Math.floorDiv(y, HEIGHT);
        int cellZ = Math.floorDiv(z, WIDTH);
        long key = BlockPos.asLong(cellX, cellY, cellZ);
        float[] corners = context.lookup(this, key);
        if (corners == null) {
            // Corner i sits at +WIDTH on x for bit 0, +HEIGHT on y for bit 1, +WIDTH on z for bit 2.
            corners = new float[8];
            for (int i = 0; i < 8; i++) {
                corners[i] = argument.compute(context, (cellX + (i & 1)) * WIDTH,
                    (cellY + (i >> 1 & 1)) * HEIGHT, (cellZ + (i >> 2)) * WIDTH);
            }
            context.store(this, key, corners);
        }
        float fx = (x - cellX * WIDTH) / (float) WIDTH;
        float fy = (y - cellY * HEIGHT) / (float) HEIGHT;
        float fz = (z - cellZ * WIDTH) / (float) WIDTH;
        float near = Mth.lerp(fy, Mth.lerp(fx, corners[0], corners[1]), Mth.lerp(fx, corners[2], corners[3]));
        float far = Mth.lerp(fy, Mth.lerp(fx, corners[4], corners[5]), Mth.lerp(fx, corners[6], corners[7]));
        return Mth.lerp(fz, near, far);
    }

    @Override
    public int domainAxes() {
        return argument.domainAxes();
    }

    @Override
    public DensityFunction rewriteChildren(DfRewriteRule rule) {
        return new InterpolatedFunction(rule.rewrite(argument));
    }
}

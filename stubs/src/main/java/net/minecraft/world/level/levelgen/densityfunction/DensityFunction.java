// Stand-in for Minecraft's DensityFunction: a value at every block position, built as a tree of functions.
package net.minecraft.world.level.levelgen.densityfunction;

public interface DensityFunction {
    int X = 1;
    int Y = 2;
    int Z = 4;

    /** The value at the position; functions that need a seed give 0 until a RandomState binds them. */
    float compute(SamplerContext context, int x, int y, int z);

    /** Bits X, Y and Z of the axes the value depends on. */
    int domainAxes();

    /** This function with each direct child replaced by {@code rule.rewrite(child)}. */
    DensityFunction rewriteChildren(DfRewriteRule rule);
}

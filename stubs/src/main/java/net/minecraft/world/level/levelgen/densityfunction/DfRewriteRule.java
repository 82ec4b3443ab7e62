// Stand-in for Minecraft's DfRewriteRule: maps a density function to another; it recurses through rewriteChildren.
package net.minecraft.world.level.levelgen.densityfunction;

@FunctionalInterface
public interface DfRewriteRule {
    DensityFunction rewrite(DensityFunction function);
}

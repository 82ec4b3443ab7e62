// Stand-in for Minecraft's material rule: what a world's surface is made of, by biome and depth below the top of the ground.
package net.minecraft.world.level.levelgen.material.rule;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

@FunctionalInterface
public interface MaterialRule {
    /** Leaves every block as the noise made it. */
    MaterialRule NONE = (surfaceBiome, depth, y) -> null;

    /**
     * The block for a default block {@code depth} blocks below the top of its stretch of ground
     * (0 = the top block itself), at height y, in a column of the given surface biome; null keeps it.
     */
    @Nullable BlockState apply(Holder<Biome> surfaceBiome, int depth, int y);
}

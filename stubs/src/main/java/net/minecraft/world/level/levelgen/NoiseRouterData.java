// Stand-in for Minecraft's NoiseRouterData: keys of registered density functions.
package net.minecraft.world.level.levelgen;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;

public final class NoiseRouterData {
    /** The overworld terrain without caves. */
    public static final ResourceKey<DensityFunction> SLOPED_CHEESE = key("overworld/sloped_cheese");
    /** The End's 3D noise, added to its island field. */
    public static final ResourceKey<DensityFunction> BASE_3D_NOISE_END = key("end/base_3d_noise");

    private NoiseRouterData() {
    }

    private static ResourceKey<DensityFunction> key(String name) {
        return ResourceKey.create(Registries.DENSITY_FUNCTION, Identifier.withDefaultNamespace(name));
    }
}

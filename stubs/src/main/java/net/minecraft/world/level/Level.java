// Stand-in for Minecraft's Level: a dimension with its key, type, height range and registries.
package net.minecraft.world.level;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.presets.WorldPresets;

/**
 * Keeps only the dimension key and type; the height range is read from the type, as in the game.
 */
public abstract class Level implements LevelHeightAccessor {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("the_end"));

    private final ResourceKey<Level> dimension;
    private final DimensionType dimensionType;

    protected Level(ResourceKey<Level> dimension, DimensionType dimensionType) {
        this.dimension = dimension;
        this.dimensionType = dimensionType;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public DimensionType dimensionType() {
        return dimensionType;
    }

    @Override
    public int getMinY() {
        return dimensionType.minY();
    }

    @Override
    public int getHeight() {
        return dimensionType.height();
    }

    /** The stand-in worlds all share the built-in registries. */
    public RegistryAccess registryAccess() {
        return WorldPresets.REGISTRIES;
    }
}

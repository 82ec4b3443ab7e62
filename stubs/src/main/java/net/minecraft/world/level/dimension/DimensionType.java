// Stand-in for Minecraft's DimensionType: the few properties of a dimension the mod reads.
package net.minecraft.world.level.dimension;

import java.nio.file.Path;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public record DimensionType(boolean hasSkyLight, boolean hasCeiling, int minY, int height, Skybox skybox) {
    public static final DimensionType OVERWORLD = new DimensionType(true, false, -64, 384, Skybox.OVERWORLD);
    public static final DimensionType NETHER = new DimensionType(false, true, 0, 256, Skybox.NONE);
    public static final DimensionType END = new DimensionType(false, false, 0, 256, Skybox.END);

    public enum Skybox {
        NONE,
        OVERWORLD,
        END
    }

    /** The world folder for the overworld, DIM-1 for the nether, DIM1 for the end, dimensions/ns/path otherwise. */
    public static Path getStorageFolder(ResourceKey<Level> dimension, Path worldFolder) {
        if (dimension == Level.OVERWORLD) {
            return worldFolder;
        } else if (dimension == Level.NETHER) {
            return worldFolder.resolve("DIM-1");
        } else if (dimension == Level.END) {
            return worldFolder.resolve("DIM1");
        }
        return worldFolder.resolve("dimensions").resolve(dimension.identifier().getNamespace())
                .resolve(dimension.identifier().getPath());
    }
}

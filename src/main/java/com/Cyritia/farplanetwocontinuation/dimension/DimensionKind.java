package com.Cyritia.farplanetwocontinuation.dimension;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;

/**
 * Dimension classification used to decide what LOD to show, resolved from the level's dimension type.
 */
public enum DimensionKind {
    OVERWORLD("overworld"),
    NETHER("nether"),
    END("end");

    private final String id;

    DimensionKind(final String id) {
        this.id = id;
    }

    public static DimensionKind of(final Level level) {
        return of(level.dimensionType());
    }

    public static DimensionKind of(final DimensionType type) {
        // The End skybox is checked first, so it wins over a ceiling.
        if (type.skybox() == DimensionType.Skybox.END) {
            return END;
        }
        // Any dimension with a ceiling counts as the nether.
        return type.hasCeiling() ? NETHER : OVERWORLD;
    }

    public String id() {
        return id;
    }

    /** Everything gets LOD terrain except the nether. */
    public boolean hasLod() {
        // Callers use this to skip LOD work in ceiling dimensions.
        return this != NETHER;
    }
}

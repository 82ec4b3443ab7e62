package com.Cyritia.farplanetwocontinuation.client;

/**
 * Stored by ordinal in the config, so reordering the constants changes what saved settings mean.
 */
public enum BlockDetail {
    OFF,    // no block textures, no thin blocks
    LOW,    // + block textures at a fixed mip level
    MEDIUM, // block textures at the quality-driven level
    HIGH,   // + cutout textures
    ULTRA;  // + plants

    public static BlockDetail of(int level) {
        var values = values();
        // Clamps out-of-range values: -3 gives OFF and 9 gives ULTRA.
        return values[Math.clamp(level, 0, values.length - 1)];
    }

    public boolean textured() {
        return this != OFF;
    }

    public boolean thinBlocks() {
        return this != OFF;
    }

    /** Absolute mip level for LOD blocks; negative keeps the biased quality-driven level. */
    public float fixedTextureLevel() {
        // LOW pins the mip level to 2; every other level returns -1 to keep the quality-driven
        // level.
        return this == LOW ? 2f : -1f;
    }

    /** Cutout textures on the distant terrain. */
    public boolean cutout() {
        return this == HIGH || this == ULTRA;
    }

    public boolean plants() {
        return this == ULTRA;
    }

    /** Translucent water goes with textured blocks. */
    public boolean translucentWater() {
        return textured();
    }
}

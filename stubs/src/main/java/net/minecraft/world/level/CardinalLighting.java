// Stand-in for Minecraft's CardinalLighting: how bright faces look by the way they face.
package net.minecraft.world.level;

public record CardinalLighting(float down, float up, float northSouth, float eastWest) {
    /** The overworld's shading: tops full, sides darker, bottoms half. */
    public static final CardinalLighting DEFAULT = new CardinalLighting(0.5F, 1.0F, 0.8F, 0.6F);
}

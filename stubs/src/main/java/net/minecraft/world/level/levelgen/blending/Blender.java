// Stand-in for Minecraft's Blender: blends new terrain into old chunks; with no old chunks it leaves densities as they are.
package net.minecraft.world.level.levelgen.blending;

public final class Blender {
    private static final Blender EMPTY = new Blender();

    private Blender() {
    }

    public static Blender empty() {
        return EMPTY;
    }

    public float blendDensity(float density) {
        return density;
    }
}

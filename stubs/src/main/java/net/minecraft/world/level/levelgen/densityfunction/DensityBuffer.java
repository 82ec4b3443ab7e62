// Stand-in for Minecraft's DensityBuffer: an array of sampled density values.
package net.minecraft.world.level.levelgen.densityfunction;

public final class DensityBuffer {
    private final float[] values;

    private DensityBuffer(int size) {
        this.values = new float[size];
    }

    public static DensityBuffer createUnpooled(int size) {
        return new DensityBuffer(size);
    }

    public int size() {
        return values.length;
    }

    public float get(int index) {
        return values[index];
    }

    public void set(int index, float value) {
        values[index] = value;
    }
}

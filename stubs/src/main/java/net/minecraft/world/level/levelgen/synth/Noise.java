// Stand-in for a seeded 3D noise of the world generation: a smooth value at any position.
package net.minecraft.world.level.levelgen.synth;

public interface Noise {
    double get(double x, double y, double z);
}

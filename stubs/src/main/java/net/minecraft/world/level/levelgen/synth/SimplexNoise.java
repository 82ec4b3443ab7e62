// Stand-in for Minecraft's SimplexNoise: 2D and 3D simplex noise over a permutation drawn from a random source.
package net.minecraft.world.level.levelgen.synth;

import net.minecraft.util.RandomSource;

public class SimplexNoise implements Noise {
    private static final int[][] GRADIENTS = {
        {1, 1, 0}, {-1, 1, 0}, {1, -1, 0}, {-1, -1, 0}, {1, 0, 1}, {-1, 0, 1},
        {1, 0, -1}, {-1, 0, -1}, {0, 1, 1}, {0, -1, 1}, {0, 1, -1}, {0, -1, -1}};
    private static final double F2 = 0.5 * (Math.sqrt(3.0) - 1.0);
    private static final double G2 = (3.0 - Math.sqrt(3.0)) / 6.0;
    private static final double F3 = 1.0 / 3.0;
    private static final double G3 = 1.0 / 6.0;
    private final int[] permutation = new int[256];
    private final double xo;
    private final double yo;
    private final double zo;

    /** With {@code offsets}, the origin is first moved by a random amount on each axis. */
    public SimplexNoise(RandomSource random, boolean offsets) {
        // In this stub the offsets can be skipped, and both get methods add them themselves;
        // Minecraft's SimplexNoise always draws all three in its one-argument constructor, and its
        // getValue methods leave adding them to the caller.
        xo = offsets ? random.nextDouble() * 256.0 : 0.0;
        yo = offsets ? random.nextDouble() * 256.0 : 0.0;
        zo = offsets ? random.nextDouble() * 256.0 : 0.0;
        for (int i = 0; i < 256; i++) {
            permutation[i] = i;
        }
        for (int i = 0; i < 256; i++) {
            int j = i + random.nextInt(256 - i);
            int swap = permutation[i];
            permutation[i] = permutation[j];
            permutation[j] = swap;
        }
    }

    private int p(int index) {
        return permutation[index & 255];
    }

    private static double corner(int gradient, double x, double y, double z, double radius) {
        double t = radius - x * x - y * y - z * z;
        if (t < 0.0) {
            return 0.0;
        }
        int[] g = GRADIENTS[gradient % 12];
        t *= t;
        return t * t * (g[0] * x + g[1] * y + g[2] * z);
    }

    /** 2D noise in about [-1, 1]. */
    public double get(double x, double z) {
        x += xo;
        z += zo;
        double s = (x + z) * F2;
        int i = (int) Math.floor(x + s);
        int j = (int) Math.floor(z + s);
        double t = (i + j) * G2;
        double x0 = x - (i - t);
        double y0 = z - (j - t);
        int i1 = x0 > y0 ? 1 : 0;
        int j1 = 1 - i1;
        double n = corner(p(i + p(j)), x0, y0, 0.0, 0.5)
            + corner(p(i + i1 + p(j + j1)), x0 - i1 + G2, y0 - j1 + G2, 0.0, 0.5)
            + corner(p(i + 1 + p(j + 1)), x0 - 1.0 + 2.0 * G2, y0 - 1.0 + 2.0 * G2, 0.0, 0.5);
        return 70.0 * n;
    }

    /** 3D noise in about [-1, 1]. */
    @Override
    public double get(double x, double y, double z) {
        x += xo;
        y += yo;
        z += zo;
        double s = (x + y + z) * F3;
        int i = (int) Math.floor(x + s);
        int j = (int) Math.floor(y + s);
        int k = (int) Math.floor(z + s);
        double t = (i + j + k) * G3;
        double x0 = x - (i - t);
        double y0 = y - (j - t);
        double z0 = z - (k - t);
        // The two middle corners of the simplex, by the order of the offsets.
        int i1, j1, k1, i2, j2, k2;
        if (x0 >= y0) {
            if (y0 >= z0) { i1 = 1; j1 = 0; k1 = 0; i2 = 1; j2 = 1; k2 = 0; }
            else if (x0 >= z0) { i1 = 1; j1 = 0; k1 = 0; i2 = 1; j2 = 0; k2 = 1; }
            else { i1 = 0; j1 = 0; k1 = 1; i2 = 1; j2 = 0; k2 = 1; }
        } else {
            if (y0 < z0) { i1 = 0; j1 = 0; k1 = 1; i2 = 0; j2 = 1; k2 = 1; }
            else if (x0 < z0) { i1 = 0; j1 = 1; k1 = 0; i2 = 0; j2 = 1; k2 = 1; }
            else { i1 = 0; j1 = 1; k1 = 0; i2 = 1; j2 = 1; k2 = 0; }
        }
        double n = corner(p(i + p(j + p(k))), x0, y0, z0, 0.6)
            + corner(p(i + i1 + p(j + j1 + p(k + k1))), x0 - i1 + G3, y0 - j1 + G3, z0 - k1 + G3, 0.6)
            + corner(p(i + i2 + p(j + j2 + p(k + k2))), x0 - i2 + 2.0 * G3, y0 - j2 + 2.0 * G3, z0 - k2 + 2.0 * G3, 0.6)
            + corner(p(i + 1 + p(j + 1 + p(k + 1))), x0 - 1.0 + 3.0 * G3, y0 - 1.0 + 3.0 * G3, z0 - 1.0 + 3.0 * G3, 0.6);
        return 32.0 * n;
    }
}

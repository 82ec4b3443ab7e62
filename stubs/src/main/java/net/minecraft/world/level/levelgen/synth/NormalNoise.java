// Stand-in for Minecraft's NormalNoise: octaves of simplex noise summed with their amplitudes.
package net.minecraft.world.level.levelgen.synth;

import net.minecraft.util.RandomSource;

public final class NormalNoise implements Noise {
    private final SimplexNoise[] octaves;
    private final double[] frequencies;
    private final double[] amplitudes;

    private NormalNoise(RandomSource random, NoiseParameters parameters) {
        int count = parameters.amplitudes().length;
        this.octaves = new SimplexNoise[count];
        this.frequencies = new double[count];
        this.amplitudes = new double[count];
        double total = 0.0;
        for (double amplitude : parameters.amplitudes()) {
            total += Math.abs(amplitude);
        }
        for (int i = 0; i < count; i++) {
            octaves[i] = new SimplexNoise(random, true);
            frequencies[i] = Math.pow(2.0, parameters.firstOctave() + i);
            amplitudes[i] = parameters.amplitudes()[i] / total;
        }
    }

    public static NormalNoise create(RandomSource random, NoiseParameters parameters) {
        return new NormalNoise(random, parameters);
    }

    /** The weighted mean of the octaves, in about [-1, 1]. */
    @Override
    public double get(double x, double y, double z) {
        double value = 0.0;
        for (int i = 0; i < octaves.length; i++) {
            double f = frequencies[i];
            value += amplitudes[i] * octaves[i].get(x * f, y * f, z * f);
        }
        return value;
    }

    /** Octave i has the frequency 2^(firstOctave + i) and the weight amplitudes[i]. */
    public record NoiseParameters(int firstOctave, double... amplitudes) {
    }
}

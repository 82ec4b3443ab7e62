// Stand-in for Minecraft's ARGB: packing, unpacking, multiplying, scaling and blending 32-bit ARGB colours.
package net.minecraft.util;

public final class ARGB {
    private ARGB() {
    }

    public static int alpha(int color) {
        return color >>> 24;
    }

    public static int red(int color) {
        return color >> 16 & 0xFF;
    }

    public static int green(int color) {
        return color >> 8 & 0xFF;
    }

    public static int blue(int color) {
        return color & 0xFF;
    }

    public static int color(int alpha, int red, int green, int blue) {
        return (alpha & 0xFF) << 24 | (red & 0xFF) << 16 | (green & 0xFF) << 8 | blue & 0xFF;
    }

    public static int opaque(int color) {
        return color | 0xFF000000;
    }

    /** Channel by channel product, each channel read as a fraction of 255. */
    public static int multiply(int a, int b) {
        return color(alpha(a) * alpha(b) / 255, red(a) * red(b) / 255, green(a) * green(b) / 255, blue(a) * blue(b) / 255);
    }

    /** The colour channels times {@code scale}, alpha kept. */
    public static int scaleRGB(int color, float scale) {
        return color(alpha(color), channel(red(color) * scale), channel(green(color) * scale), channel(blue(color) * scale));
    }

    /** Blends from {@code from} to {@code to} by {@code delta} in linear light, the result back in sRGB. */
    public static int srgbLerp(float delta, int from, int to) {
        return color(Math.round(alpha(from) + (alpha(to) - alpha(from)) * delta),
                lerpSrgb(delta, red(from), red(to)), lerpSrgb(delta, green(from), green(to)), lerpSrgb(delta, blue(from), blue(to)));
    }

    private static int lerpSrgb(float delta, int from, int to) {
        double linear = toLinear(from) + (toLinear(to) - toLinear(from)) * delta;
        double srgb = linear <= 0.0031308 ? linear * 12.92 : 1.055 * Math.pow(linear, 1 / 2.4) - 0.055;
        return channel((float) (srgb * 255.0));
    }

    private static double toLinear(int channel) {
        double c = channel / 255.0;
        return c <= 0.04045 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4);
    }

    private static int channel(float value) {
        return Math.clamp(Math.round(value), 0, 255);
    }
}

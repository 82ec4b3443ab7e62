// Stand-in for the game's NativeImage: a width x height image keeping its pixels as ABGR ints (RGBA bytes) as the game does; getPixel and setPixel speak ARGB.
package com.mojang.blaze3d.platform;

public final class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private final int[] abgr;
    private boolean closed;

    public NativeImage(int width, int height) {
        this.width = width;
        this.height = height;
        this.abgr = new int[width * height];
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** The pixel at (x, y) as ARGB. */
    public int getPixel(int x, int y) {
        return swapRedBlue(abgr[index(x, y)]);
    }

    /** Sets the pixel at (x, y) from ARGB. */
    public void setPixel(int x, int y, int argb) {
        abgr[index(x, y)] = swapRedBlue(argb);
    }

    private int index(int x, int y) {
        if (closed) {
            throw new IllegalStateException("Image is closed");
        }
        if (x < 0 || y < 0 || x >= width || y >= height) {
            throw new IllegalArgumentException("(" + x + ", " + y + ") is outside the " + width + "x" + height + " image");
        }
        return x + y * width;
    }

    private static int swapRedBlue(int color) {
        return color & 0xFF00FF00 | (color & 0xFF) << 16 | (color >> 16) & 0xFF;
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        closed = true;
    }
}

// Stand-in for a GPU texture: its label, format and size, and the value it was last cleared to.
package com.mojang.renderpearl.api.textures;

import com.mojang.renderpearl.api.GpuFormat;

import org.joml.Vector4f;
import org.jspecify.annotations.Nullable;

public final class GpuTexture implements AutoCloseable {
    private final String label;
    private final GpuFormat format;
    private final int width;
    private final int height;
    private @Nullable Vector4f clearColor;
    private double clearDepth;
    private boolean closed;

    public GpuTexture(String label, GpuFormat format, int width, int height) {
        this.label = label;
        this.format = format;
        this.width = width;
        this.height = height;
    }

    public void clearColor(Vector4f color) {
        clearColor = new Vector4f(color);
    }

    public void clearDepth(double depth) {
        clearDepth = depth;
    }

    /** The colour of the last clear, or null if never cleared. */
    public @Nullable Vector4f lastClearColor() {
        return clearColor;
    }

    public double lastClearDepth() {
        return clearDepth;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        closed = true;
    }

    @Override
    public String toString() {
        return label + " (" + format + " " + width + "x" + height + ")";
    }
}

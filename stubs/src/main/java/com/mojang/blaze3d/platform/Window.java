// Stand-in for the game's Window: the size in pixels of the frames the client draws.
package com.mojang.blaze3d.platform;

public final class Window {
    private final int width;
    private final int height;

    public Window(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}

// Stand-in for Minecraft's TextureFilteringMethod: the texture filtering choices of the video options.
package net.minecraft.client;

public enum TextureFilteringMethod {
    NONE,
    ANISOTROPIC
}

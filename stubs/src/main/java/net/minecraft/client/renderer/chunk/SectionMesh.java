// Stand-in for Minecraft's SectionMesh: what a 16x16x16 section of the world has been compiled into.
package net.minecraft.client.renderer.chunk;

public interface SectionMesh {
}

// Stand-in for Minecraft's CompiledSectionMesh: a compiled section with blocks to draw; UNCOMPILED before compiling, EMPTY with nothing to draw.
package net.minecraft.client.renderer.chunk;

public class CompiledSectionMesh implements SectionMesh {
    public static final CompiledSectionMesh UNCOMPILED = new CompiledSectionMesh();
    public static final CompiledSectionMesh EMPTY = new CompiledSectionMesh();
}

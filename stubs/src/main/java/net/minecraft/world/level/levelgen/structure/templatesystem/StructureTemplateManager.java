// Stand-in for Minecraft's StructureTemplateManager: the saved structure templates; the stand-in has none.
package net.minecraft.world.level.levelgen.structure.templatesystem;

public final class StructureTemplateManager {
}

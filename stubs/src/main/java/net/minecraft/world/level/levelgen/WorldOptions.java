// Stand-in for Minecraft's WorldOptions: a world's seed and whether it generates structures.
package net.minecraft.world.level.levelgen;

public record WorldOptions(long seed, boolean generateStructures) {
}

// Stand-in for Minecraft's LevelLightEngine: the light engine of a level; EMPTY is the one of a view without light.
package net.minecraft.world.level.lighting;

public class LevelLightEngine {
    public static final LevelLightEngine EMPTY = new LevelLightEngine();
}

// Stand-in for Minecraft's BlendingData: how a chunk from an older world blends into new terrain; the stand-in's worlds have none.
package net.minecraft.world.level.levelgen.blending;

public final class BlendingData {
    private BlendingData() {
    }
}

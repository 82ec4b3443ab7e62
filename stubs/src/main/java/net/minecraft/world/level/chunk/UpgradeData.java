// Stand-in for Minecraft's UpgradeData: fixes pending for a chunk saved by an older game; the stand-in's chunks never need any.
package net.minecraft.world.level.chunk;

public final class UpgradeData {
    public static final UpgradeData EMPTY = new UpgradeData();

    private UpgradeData() {
    }
}

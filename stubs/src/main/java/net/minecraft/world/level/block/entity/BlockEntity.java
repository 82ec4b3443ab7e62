// Stand-in for Minecraft's BlockEntity: extra data of a block; the stand-in worlds have none.
package net.minecraft.world.level.block.entity;

public abstract class BlockEntity {
}

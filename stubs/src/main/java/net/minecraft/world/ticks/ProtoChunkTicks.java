// Stand-in for Minecraft's ProtoChunkTicks: block and fluid ticks scheduled while a chunk generates; the stand-in schedules none.
package net.minecraft.world.ticks;

public final class ProtoChunkTicks {
}

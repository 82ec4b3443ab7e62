// Stand-in for Minecraft's FogRenderer: works out each frame's fog from the camera (fluid, effects), the render distance and the dimension, and uploads it as the Fog uniform.
package net.minecraft.client.renderer.fog;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.ARGB;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.dimension.DimensionType;

import org.joml.Vector4f;

public class FogRenderer implements AutoCloseable {
    /** std140: the colour, then six floats. */
    private static final int SIZE = 48;
    private final GpuBuffer buffer = RenderSystem.getDevice().createBuffer(() -> "Fog", 136, SIZE);

    /** The fog for this frame: in a fluid or blinded it is close; otherwise it ends at the render distance. */
    public FogData setupFog(Camera camera, int renderDistanceInChunks, DeltaTracker deltaTracker, float darkenWorldAmount, ClientLevel level) {
        FogData fog = new FogData();
        float range = renderDistanceInChunks * 16.0F;
        fog.renderDistanceStart = range - Math.clamp(range / 10.0F, 4.0F, 64.0F);
        fog.renderDistanceEnd = range;
        fog.skyEnd = range;
        fog.cloudEnd = Minecraft.getInstance().options.cloudRange().get() * 16.0F;
        if (camera.entity() instanceof LivingEntity living && (living.hasEffect(MobEffects.BLINDNESS) || living.hasEffect(MobEffects.DARKNESS))) {
            setEnvironmental(fog, 0.0F, living.hasEffect(MobEffects.BLINDNESS) ? 5.0F : 15.0F);
            fog.renderDistanceStart = fog.environmentalStart;
            fog.renderDistanceEnd = fog.skyEnd = fog.cloudEnd = fog.environmentalEnd;
        } else {
            switch (camera.getFluidInCamera()) {
                case WATER -> setEnvironmental(fog, -8.0F, 96.0F);
                case LAVA -> setEnvironmental(fog, 0.25F, 1.0F);
                case POWDER_SNOW -> setEnvironmental(fog, 0.0F, 2.0F);
                default -> {
                    if (level.dimensionType().hasCeiling()) {
                        setEnvironmental(fog, 10.0F, 96.0F);
                    } else {
                        setEnvironmental(fog, range, range * 2.0F);
                    }
                }
            }
        }
        // A darkening world (a boss fight) pulls the fog in.
        float keep = 1.0F - 0.8F * Math.clamp(darkenWorldAmount, 0.0F, 1.0F);
        fog.environmentalStart *= keep;
        fog.environmentalEnd *= keep;
        return fog;
    }

    private static void setEnvironmental(FogData fog, float start, float end) {
        fog.environmentalStart = start;
        fog.environmentalEnd = end;
    }

    /** The fog (and clear) colour: the biome's water in water, red in lava, else the sky lightened towards the horizon. */
    public Vector4f computeFogColor(Camera camera, ClientLevel level) {
        BlockPos at = BlockPos.containing(camera.position().x, camera.position().y, camera.position().z);
        int color = switch (camera.getFluidInCamera()) {
            case WATER -> level.getBiome(at).value().getWaterColor();
            case LAVA -> 0xFF991A00;
            default -> level.dimensionType().skybox() == DimensionType.Skybox.OVERWORLD
                    ? ARGB.srgbLerp(0.4F, level.getBiome(at).value().getSkyColor(), 0xFFFFFFFF)
                    : level.dimensionType().skybox() == DimensionType.Skybox.END ? 0xFF181318 : 0xFF330808;
        };
        return new Vector4f(ARGB.red(color) / 255.0F, ARGB.green(color) / 255.0F, ARGB.blue(color) / 255.0F, 1.0F);
    }

    /** Writes the fog and its colour into the Fog uniform buffer. */
    public GpuBufferSlice getBuffer(FogData fog, Vector4f color) {
        ByteBuffer data = ByteBuffer.allocate(SIZE).order(ByteOrder.nativeOrder());
        data.putFloat(color.x).putFloat(color.y).putFloat(color.z).putFloat(color.w)
                .putFloat(fog.environmentalStart).putFloat(fog.environmentalEnd)
                .putFloat(fog.renderDistanceStart).putFloat(fog.renderDistanceEnd)
                .putFloat(fog.skyEnd).putFloat(fog.cloudEnd).flip();
        RenderSystem.getDevice().createCommandEncoder().writeToBuffer(buffer.slice(), data);
        return buffer.slice();
    }

    @Override
    public void close() {
        buffer.close();
    }
}

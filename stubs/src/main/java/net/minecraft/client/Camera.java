// Stand-in for Minecraft's Camera: follows an entity's eyes each frame, with its facing, the far plane (depthFar) and what fluid it is in.
package net.minecraft.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.attribute.EnvironmentAttributeProbe;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

public class Camera {
    private final Quaternionf rotation = new Quaternionf();
    private final Vector3f forwards = new Vector3f(0.0F, 0.0F, 1.0F);
    private final EnvironmentAttributeProbe attributeProbe = new EnvironmentAttributeProbe();
    private Vec3 position = Vec3.ZERO;
    private @Nullable Entity entity;
    private float depthFar;
    private FogType fluidInCamera = FogType.NONE;

    /** Puts the camera at the entity's eyes, facing its way; the far plane reaches four render distances or the clouds. */
    public void update(ClientLevel level, Entity entity, float partialTick) {
        Options options = Minecraft.getInstance().options;
        depthFar = Math.max(options.getEffectiveRenderDistance() * 16.0F * 4.0F, options.cloudRange().get() * 16.0F);
        this.entity = entity;
        position = new Vec3(entity.position().x, entity.getEyeY(), entity.position().z);
        // Yaw 0 looks south (+z); positive pitch looks down.
        rotation.rotationYXZ((float) Math.PI - (float) Math.toRadians(entity.getYRot()), -(float) Math.toRadians(entity.getXRot()), 0.0F);
        rotation.transform(forwards.set(0.0F, 0.0F, -1.0F));
        BlockState inside = level.getBlockState(BlockPos.containing(position.x, position.y, position.z));
        fluidInCamera = inside.is(Blocks.WATER) ? FogType.WATER : inside.is(Blocks.LAVA) ? FogType.LAVA : FogType.NONE;
    }

    public Vec3 position() {
        return position;
    }

    public Quaternionf rotation() {
        return rotation;
    }

    public Vector3fc forwardVector() {
        return forwards;
    }

    public @Nullable Entity entity() {
        return entity;
    }

    public float depthFar() {
        return depthFar;
    }

    public FogType getFluidInCamera() {
        return fluidInCamera;
    }

    public EnvironmentAttributeProbe attributeProbe() {
        return attributeProbe;
    }
}

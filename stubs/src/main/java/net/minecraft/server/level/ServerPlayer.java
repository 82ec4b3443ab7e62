// Stand-in for Minecraft's ServerPlayer: a player on the server with its profile, permissions, level, position and view, and its connection.
package net.minecraft.server.level;

import java.util.UUID;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.server.players.NameAndId;
import net.minecraft.world.phys.Vec3;
import org.jspecify.annotations.Nullable;

public class ServerPlayer implements CommandSource {
    private final MinecraftServer server;
    private final NameAndId profile;
    private final PermissionSet permissions;
    private volatile ServerLevel level;
    private volatile double x;
    private volatile double y;
    private volatile double z;
    private volatile float yRot;
    private volatile float xRot;
    /** Set while the player is in the server's player list. */
    public volatile @Nullable ServerGamePacketListenerImpl connection;

    public ServerPlayer(MinecraftServer server, ServerLevel level, NameAndId profile, PermissionSet permissions) {
        this.server = server;
        this.level = level;
        this.profile = profile;
        this.permissions = permissions;
    }

    public UUID getUUID() {
        return profile.id();
    }

    public Component getName() {
        return Component.literal(profile.name());
    }

    public NameAndId nameAndId() {
        return profile;
    }

    public PermissionSet permissions() {
        return permissions;
    }

    public ServerLevel level() {
        return level;
    }

    public double getX() {
        return x;
    }

    public double getZ() {
        return z;
    }

    public Vec3 position() {
        return new Vec3(x, y, z);
    }

    /** Moves the player, into another dimension too; yRot turns from south toward west, xRot looks down when positive. */
    public void teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        this.level = level;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yRot = yRot;
        this.xRot = xRot;
    }

    /** The stand-in players move only by teleporting. */
    public Vec3 getDeltaMovement() {
        return Vec3.ZERO;
    }

    /** The unit vector the player looks along. */
    public Vec3 getLookAngle() {
        double pitch = Math.toRadians(xRot);
        double yaw = Math.toRadians(yRot);
        return new Vec3(-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }

    /** A chat line for the player. */
    @Override
    public void sendSystemMessage(Component message) {
        ServerGamePacketListenerImpl current = connection;
        if (current != null) {
            current.sendSystemMessage(message, false);
        }
    }

    /** Text above the hotbar (the action bar). */
    public void sendOverlayMessage(Component message) {
        ServerGamePacketListenerImpl current = connection;
        if (current != null) {
            current.sendSystemMessage(message, true);
        }
    }

    /** The source for commands the player types: at the player, with its permissions, feedback in its chat. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, position(), level, permissions, server, this);
    }
}

// Stand-in for Minecraft's CommandSourceStack: who runs a command, where, with which permissions, and where its feedback goes.
package net.minecraft.commands;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.phys.Vec3;
import org.jspecify.annotations.Nullable;

public class CommandSourceStack {
    private final CommandSource source;
    private final Vec3 position;
    private final ServerLevel level;
    private final PermissionSet permissions;
    private final MinecraftServer server;
    private final @Nullable ServerPlayer player;

    public CommandSourceStack(CommandSource source, Vec3 position, ServerLevel level, PermissionSet permissions,
            MinecraftServer server, @Nullable ServerPlayer player) {
        this.source = source;
        this.position = position;
        this.level = level;
        this.permissions = permissions;
        this.server = server;
        this.player = player;
    }

    /** {@code broadcastToAdmins} would also tell the other operators; here the feedback goes to the source only. */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        source.sendSystemMessage(message.get());
    }

    public void sendFailure(Component message) {
        source.sendSystemMessage(message);
    }

    public Vec3 getPosition() {
        return position;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public PermissionSet permissions() {
        return permissions;
    }

    public MinecraftServer getServer() {
        return server;
    }

    /** The player running the command, or null for the console. */
    public @Nullable ServerPlayer getPlayer() {
        return player;
    }
}

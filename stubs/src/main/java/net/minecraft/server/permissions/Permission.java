// Stand-in for Minecraft's Permission: something a player may do, granted from an operator level up.
package net.minecraft.server.permissions;

public record Permission(PermissionLevel required) {
}

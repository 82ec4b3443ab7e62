// Stand-in for Minecraft's PermissionLevel: the operator levels, from every player up to the server owner.
package net.minecraft.server.permissions;

public enum PermissionLevel {
    ALL, MODERATORS, GAMEMASTERS, ADMINS, OWNERS
}

// Stand-in for Minecraft's PermissionSet: what a player or command source may do, given by its operator level.
package net.minecraft.server.permissions;

public record PermissionSet(PermissionLevel level) {
    public static final PermissionSet NO_PERMISSIONS = new PermissionSet(PermissionLevel.ALL);
    public static final PermissionSet ALL_PERMISSIONS = new PermissionSet(PermissionLevel.OWNERS);

    public boolean hasPermission(Permission permission) {
        return level.compareTo(permission.required()) >= 0;
    }
}

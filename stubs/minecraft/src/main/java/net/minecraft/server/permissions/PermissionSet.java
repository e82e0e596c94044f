// Stand-in for Minecraft's PermissionSet: what a command source may do.
package net.minecraft.server.permissions;

@FunctionalInterface
public interface PermissionSet {
    PermissionSet ALL_PERMISSIONS = permission -> true;

    boolean hasPermission(Permission permission);

    /** Stand-in: the permissions of an operator level (0-4). */
    static PermissionSet ofLevel(int level) {
        return permission -> level >= permission.level();
    }
}

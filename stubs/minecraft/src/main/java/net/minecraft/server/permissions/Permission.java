// Stand-in for Minecraft's Permission: a permission needing an operator level.
package net.minecraft.server.permissions;

public record Permission(int level) {
}

// Stand-in for Minecraft's CommandBuildContext: registry context given to command registration (never read).
package net.minecraft.commands;

public interface CommandBuildContext {
}

// Stand-in for Minecraft's ChatFormatting: the colour and format codes the project names.
package net.minecraft;

public enum ChatFormatting {
    AQUA, BLUE, DARK_GRAY, GOLD, GRAY, GREEN, RED, WHITE, YELLOW,
    BOLD, ITALIC, UNDERLINE
}

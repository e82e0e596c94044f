// Stand-in for Minecraft's KeyEvent: a key press (GLFW key code) sent to the open screen.
package net.minecraft.client.input;

public record KeyEvent(int key, int scancode, int modifiers) {
}

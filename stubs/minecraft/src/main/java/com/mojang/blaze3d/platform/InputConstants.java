// Stand-in for Minecraft's InputConstants: only the kind of input a key mapping listens to.
package com.mojang.blaze3d.platform;

public final class InputConstants {
    private InputConstants() {
    }

    public enum Type { KEYSYM, SCANCODE, MOUSE }
}

// Stand-in for Minecraft's NativeImage: a picture read back from a render target, pixels as ARGB.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;

public class NativeImage implements AutoCloseable {
    private final BufferedImage image;

    public NativeImage(BufferedImage image) {
        this.image = image;
    }

    public int getWidth() {
        return image.getWidth();
    }

    public int getHeight() {
        return image.getHeight();
    }

    public int getPixel(int x, int y) {
        return image.getRGB(x, y);
    }

    /**
     * Frees nothing, while Minecraft's NativeImage frees its native pixel memory.
     */
    @Override
    public void close() {
    }
}

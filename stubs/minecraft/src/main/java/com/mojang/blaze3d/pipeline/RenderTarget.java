// Stand-in for Minecraft's RenderTarget: the image a frame is drawn into.
package com.mojang.blaze3d.pipeline;

import java.awt.image.BufferedImage;

public class RenderTarget {
    public final int width;
    public final int height;
    private final BufferedImage image;

    public RenderTarget(int width, int height) {
        this.width = width;
        this.height = height;
        this.image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    }

    /** Stand-in accessor: the pixels of the last frame drawn. */
    public BufferedImage image() {
        return image;
    }
}

/*
 * Draws a tooltip panel near the cursor, as either one line or several stacked lines, with 4
 * pixels of horizontal and 3 pixels of vertical padding. The panel sits 12 pixels right of and
 * below the anchor. It flips to the left when it would pass the right edge, and is then clamped
 * between 4 and the screen size minus the panel size minus 4.
 */
package com.jay.chatmc.client.toolkit;

/**
 * Floating tooltip helper. Stateless — caller passes hovered text + cursor.
 */
public final class NxTooltip {

    private NxTooltip() {
    }

    public static void render(NxGraphics g, String text, int anchorX, int anchorY, int screenWidth, int screenHeight) {
        if (text == null || text.isEmpty()) return;

        int textW = g.textWidth(text);
        int padH = 4;
        int padV = 3;
        int w = textW + padH * 2;
        int h = g.fontHeight() + padV * 2;

        int tx = anchorX + 12;
        // With anchorX 300, screen width 320 and w 50, tx is 312 and 362 passes 316, so tx becomes
        // 300 - 50 - 4 = 246.
        if (tx + w > screenWidth - 4) tx = anchorX - w - 4;

        int ty = anchorY + 12;
        tx = NxLayout.clamp(tx, 4, screenWidth - w - 4);
        ty = NxLayout.clamp(ty, 4, screenHeight - h - 4);

        g.roundedPanel(tx, ty, w, h, 4, NxPalette.TOOLTIP_BG, NxPalette.TOOLTIP_BORDER);
        g.text(text, tx + padH, ty + padV, NxPalette.TOOLTIP_TEXT);
    }

    /** Multi-line tooltip variant. */
    public static void renderMultiline(NxGraphics g, String[] lines, int anchorX, int anchorY, int screenWidth, int screenHeight) {
        if (lines == null || lines.length == 0) return;
        int maxW = 0;
        for (String line : lines) maxW = Math.max(maxW, g.textWidth(line));
        int padH = 4;
        int padV = 3;
        int lineH = g.fontHeight() + 1;

        int w = maxW + padH * 2;
        // Each line after the first adds a 1 pixel gap, so there is no gap below the last line;
        // with 3 lines and a font height of 9, h = 3 * 10 - 1 + 6 = 35.
        int h = lines.length * lineH - 1 + padV * 2;

        int tx = anchorX + 12;
        if (tx + w > screenWidth - 4) tx = anchorX - w - 4;
        int ty = anchorY + 12;
        tx = NxLayout.clamp(tx, 4, screenWidth - w - 4);
        ty = NxLayout.clamp(ty, 4, screenHeight - h - 4);

        g.roundedPanel(tx, ty, w, h, 4, NxPalette.TOOLTIP_BG, NxPalette.TOOLTIP_BORDER);
        for (int i = 0; i < lines.length; i++) {
            g.text(lines[i], tx + padH, ty + padV + i * lineH, NxPalette.TOOLTIP_TEXT);
        }
    }
}

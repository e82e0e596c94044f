/*
 * A square clickable icon widget built on NxWidget. Each render updates the hover state, eases
 * hoverAnim toward 1 or 0 with NxAnimator.spring, paints a pill-shaped background when that colour
 * has any alpha, then draws one of six glyphs from small rects centred in the bounds. mouseClicked
 * sets pressed and fires the callback at once on a left click inside the bounds, and mouseReleased
 * clears pressed. The glyph drawers are static, and drawIconPublic lets other code draw the same
 * icons without a button.
 */
package com.jay.chatmc.client.toolkit;

public final class NxIconButton extends NxWidget {

    public enum Icon { GEAR, CLOSE, SEND, BACK, CHEVRON_DOWN, CHECK }

    private final Icon icon;
    private final NxButton.OnPress onPress;
    /**
     * When set, the icon is drawn in ACCENT whether hovered or not.
     */
    private boolean accent;

    /**
     * Runs from 0 to 1 and sets how far the background has moved from transparent toward
     * SURFACE_HOVER.
     */
    private float hoverAnim = 0f;

    public NxIconButton(int x, int y, int size, Icon icon, NxButton.OnPress onPress) {
        this.icon = icon;
        this.onPress = onPress;
        setBounds(x, y, size, size);
    }

    public NxIconButton setAccent(boolean accent) {
        this.accent = accent;
        return this;
    }

    @Override
    public void render(NxGraphics g, int mouseX, int mouseY, float delta) {
        if (!visible) return;
        updateHover(mouseX, mouseY);
        hoverAnim = NxAnimator.spring(hoverAnim, hovered ? 1f : 0f, delta, 15f);

        int bgNormal = 0x00000000;
        int bgHover = NxPalette.SURFACE_HOVER;
        int bgPress = NxPalette.SURFACE_PRESSED;
        // Pressing shows SURFACE_PRESSED at once, with no easing. Otherwise the colour moves from
        // fully transparent toward the hover surface.
        int bg = pressed ? bgPress : NxAnimator.lerpColor(bgNormal, bgHover, hoverAnim);
        // Radius height/2 makes the ends fully round. The alpha test skips drawing while the
        // background is still fully transparent.
        if (((bg >> 24) & 0xFF) > 0) g.fillRoundedRect(x, y, width, height, height / 2, bg);

        int iconColor = accent ? NxPalette.ACCENT : (hovered ? NxPalette.TEXT_PRIMARY : NxPalette.TEXT_SECONDARY);
        drawIcon(g, icon, x + width / 2, y + height / 2, iconColor);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Reacts only to button 0, and only while the button is visible and active.
        if (!visible || !active || button != 0) return false;
        if (contains((int) mouseX, (int) mouseY)) {
            pressed = true;
            if (onPress != null) onPress.onPress(null);
            return true;
        }
        return false;
    }

    @Override
    public void mouseReleased(double mouseX, double mouseY, int button) {
        pressed = false;
    }

    // ---- icon drawing public wrapper ----
    private static void drawIcon(NxGraphics g, Icon icon, int cx, int cy, int color) {
        drawIconPublic(g, icon, cx, cy, color);
    }

    public static void drawIconPublic(NxGraphics g, Icon icon, int cx, int cy, int color) {
        switch (icon) {
            case GEAR -> drawGear(g, cx, cy, color);
            case CLOSE -> drawClose(g, cx, cy, color);
            case SEND -> drawSend(g, cx, cy, color);
            case BACK -> drawBack(g, cx, cy, color);
            case CHEVRON_DOWN -> drawChevronDown(g, cx, cy, color);
            case CHECK -> drawCheck(g, cx, cy, color);
        }
    }

    // X glyph: two diagonals of 2x2 dots
    private static void drawClose(NxGraphics g, int cx, int cy, int color) {
        // Steps i from -4 to 4 along both diagonals. Each 2x2 block is shifted back one pixel so
        // it centres on the diagonal point, giving an X about 10 pixels across.
        int s = 4;
        int t = 2; // double pixel for boldness
        for (int i = -s; i <= s; i++) {
            g.rect(cx + i - (t - 1), cy + i - (t - 1), t, t, color);
            g.rect(cx + i - (t - 1), cy - i - (t - 1), t, t, color);
        }
    }

    // Settings glyph: three horizontal bars, each with a knob at a different position
    private static void drawGear(NxGraphics g, int cx, int cy, int color) {
        // Bars sit at cy-3, cy and cy+3 and are 11 pixels wide, from cx-5 to cx+5. Each 2x3 knob
        // starts one row above its bar, so it straddles the bar vertically.
        int left = cx - 5;
        int right = cx + 5;
        for (int i = -1; i <= 1; i++) {
            int yy = cy + i * 3;
            g.rect(left, yy, 11, 1, color);
        }
        g.rect(cx - 4, cy - 3 - 1, 2, 3, color); // top knob
        g.rect(cx + 1, cy - 1, 2, 3, color);     // middle knob
        g.rect(cx - 1, cy + 3 - 1, 2, 3, color); // bottom knob
    }

    // Send: filled wedge pointing right
    private static void drawSend(NxGraphics g, int cx, int cy, int color) {
        // Body
        int left = cx - 5;
        int top = cy - 4;
        // Row widths are 4 + half, where half goes 1 to 5 and back to 1, giving 5,6,7,8,9,8,7,6,5.
        // The left edge stays fixed, so the shape points right.
        for (int row = 0; row < 9; row++) {
            int half = row <= 4 ? row + 1 : (8 - row) + 1;
            g.rect(left, top + row, 4 + half, 1, color);
        }
    }

    // Back arrow: chevron pointing left
    private static void drawBack(NxGraphics g, int cx, int cy, int color) {
        int t = 2;
        // Each step moves one pixel left and one pixel out from the centre line, so the 2x2 blocks
        // form two arms meeting at cx-2.
        for (int i = 0; i <= 4; i++) {
            g.rect(cx - 2 - i, cy - i - (t - 1), t, t, color);
            g.rect(cx - 2 - i, cy + i - (t - 1), t, t, color);
        }
    }

    // Chevron down: small V
    private static void drawChevronDown(NxGraphics g, int cx, int cy, int color) {
        // Four rows from cy-2 to cy+1, with two 2x1 dashes per row moving one pixel toward cx each
        // row.
        for (int i = 0; i <= 3; i++) {
            g.rect(cx - 3 + i, cy - 2 + i, 2, 1, color);
            g.rect(cx + 3 - i, cy - 2 + i, 2, 1, color);
        }
    }

    // Check: small check mark
    private static void drawCheck(NxGraphics g, int cx, int cy, int color) {
        // A short arm runs down from cx-3 to the lowest point at cx-1, then a longer arm rises to
        // cx+3, each step a 2x2 block.
        g.rect(cx - 3, cy,     2, 2, color);
        g.rect(cx - 2, cy + 1, 2, 2, color);
        g.rect(cx - 1, cy + 2, 2, 2, color);
        g.rect(cx,     cy + 1, 2, 2, color);
        g.rect(cx + 1, cy,     2, 2, color);
        g.rect(cx + 2, cy - 1, 2, 2, color);
        g.rect(cx + 3, cy - 2, 2, 2, color);
    }
}

/*
 * Wraps a GuiGraphicsExtractor and a Font so widgets can draw fills, borders, shadows, gradients,
 * rounded shapes and text through one object. Every text draw and width measure first restyles the
 * component with CUSTOM_FONT, so measured widths match drawn text. Rounded shapes push the pose,
 * scale it by one half and work in doubled coordinates, which gives curves half-pixel steps, then
 * pop the pose before returning. Composite helpers such as panel and roundedPanel draw shadow,
 * then fill, then border, so each later layer covers the earlier ones. Colors are packed ARGB
 * ints, several taken from NxPalette.
 */
package com.jay.chatmc.client.toolkit;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

import org.joml.Matrix3x2fStack;

public final class NxGraphics {

    private final GuiGraphicsExtractor gg;
    private final Font font;

    /**
     * Font resource applied to all text drawn or measured here; it is package-private, so other
     * classes in this package can reach it.
     */
    static final net.minecraft.network.chat.FontDescription CUSTOM_FONT =
            new net.minecraft.network.chat.FontDescription.Resource(
                    net.minecraft.resources.Identifier.fromNamespaceAndPath("nexa", "roboto"));

    public NxGraphics(GuiGraphicsExtractor gg, Font font) {
        this.gg = gg;
        this.font = font;
    }

    public Font font() {
        return font;
    }

    public GuiGraphicsExtractor gg() {
        return gg;
    }

    public void fill(int x1, int y1, int x2, int y2, int argb) {
        gg.fill(x1, y1, x2, y2, argb);
    }

    /**
     * Takes an origin and a size instead of two corners, so rect(10, 5, 20, 3, c) fills from
     * (10,5) to (30,8).
     */
    public void rect(int x, int y, int w, int h, int argb) {
        gg.fill(x, y, x + w, y + h, argb);
    }

    /**
     * Clipping set here stays on until scissorEnd calls disableScissor, so each call should be
     * paired with one.
     */
    public void scissor(int x1, int y1, int x2, int y2) {
        gg.enableScissor(x1, y1, x2, y2);
    }

    public void scissorEnd() {
        gg.disableScissor();
    }

    public void text(net.minecraft.network.chat.Component component, int x, int y, int argb) {
        // Copying first leaves the caller's component unchanged, because withStyle modifies the
        // MutableComponent it is called on.
        net.minecraft.network.chat.MutableComponent comp = component.copy().withStyle(s -> s.withFont(CUSTOM_FONT));
        // The final false turns off the text drop shadow.
        gg.text(font, comp, x, y, argb, false);
    }

    public void text(String text, int x, int y, int argb) {
        net.minecraft.network.chat.MutableComponent comp = Component.literal(text).withStyle(s -> s.withFont(CUSTOM_FONT));
        gg.text(font, comp, x, y, argb, false);
    }

    /**
     * Applies the same CUSTOM_FONT style as text(), so the width agrees with what text() draws.
     */
    public int textWidth(String text) {
        net.minecraft.network.chat.MutableComponent comp = Component.literal(text).withStyle(s -> s.withFont(CUSTOM_FONT));
        return font.width(comp);
    }

    public int textWidth(net.minecraft.network.chat.Component component) {
        net.minecraft.network.chat.MutableComponent comp = component.copy().withStyle(s -> s.withFont(CUSTOM_FONT));
        return font.width(comp);
    }

    public int fontHeight() {
        return font.lineHeight;
    }

    /**
     * Returns "" for null or empty input and the text unchanged if it fits. If even the ellipsis
     * does not fit, it returns the ellipsis alone. Otherwise it drops trailing characters one at a
     * time until the rest plus the ellipsis fits, measuring again after each removal.
     */
    public String truncate(String text, int maxWidth) {
        if (text == null || text.isEmpty()) return "";
        if (font.width(text) <= maxWidth) return text;
        String ellipsis = "…";
        int ellipsisWidth = font.width(ellipsis);
        if (maxWidth <= ellipsisWidth) return ellipsis;
        StringBuilder sb = new StringBuilder(text);
        // The length guard ends the loop once every character is gone, leaving just the ellipsis.
        while (sb.length() > 0 && font.width(sb.toString()) + ellipsisWidth > maxWidth) {
            sb.deleteCharAt(sb.length() - 1);
        }
        return sb.append(ellipsis).toString();
    }

    public void border(int x, int y, int w, int h, int thickness, int argb) {
        if (thickness <= 0 || w <= 0 || h <= 0) return;
        // Thickness is clamped to half the smaller side so the top and bottom bands cannot
        // overlap: w=10, h=3, thickness=5 gives t = min(5, 3/2) = 1.
        int t = Math.min(thickness, Math.min(w, h) / 2);
        rect(x, y, w, t, argb);                    // top
        rect(x, y + h - t, w, t, argb);            // bottom
        // The side bars start below the top band and are h - 2t tall, so the corners are not
        // painted twice, which keeps translucent colors even.
        rect(x, y + t, t, h - 2 * t, argb);        // left
        rect(x + w - t, y + t, t, h - 2 * t, argb);// right
    }

    /**
     * Paints four bands of width spread outside the box and leaves the inside empty. The top and
     * bottom bands are w + 2*spread wide and cover the corners, so the h-tall side bands never
     * overlap them.
     */
    public void shadow(int x, int y, int w, int h, int spread, int argb) {
        if (spread <= 0) return;
        rect(x - spread, y - spread, w + 2 * spread, spread, argb);
        rect(x - spread, y + h, w + 2 * spread, spread, argb);
        rect(x - spread, y, spread, h, argb);
        rect(x + w, y, spread, h, argb);
    }

    /**
     * Draws a ring of width spread around a box with rounded corners. The corner radius is capped
     * at half the smaller side, and the outer radius is that plus the spread. With radius 3,
     * spread 4 and a large box: sr=6, sspread=8, r=6, osr=14.
     */
    public void shadow(int x, int y, int w, int h, int radius, int spread, int argb) {
        if (spread <= 0) return;
        if (radius <= 0) {
            shadow(x, y, w, h, spread, argb);
            return;
        }

        Matrix3x2fStack pose = gg.pose();
        pose.pushMatrix();
        pose.scale(0.5f, 0.5f);

        int sx = x * 2;
        int sy = y * 2;
        int sw = w * 2;
        int sh = h * 2;
        int sr = radius * 2;
        int sspread = spread * 2;
        int maxRadius = Math.min(sw / 2, sh / 2);
        int r = Math.min(sr, maxRadius);
        int osr = r + sspread;

        int osx = sx - sspread;
        int osy = sy - sspread;
        int osw = sw + 2 * sspread;
        int osh = sh + 2 * sspread;

        // Side bands cover only the straight part between the corner arcs, from sy+r to sy+sh-r.
        gg.fill(sx - sspread, sy + r, sx, sy + sh - r, argb); // Left
        gg.fill(sx + sw, sy + r, sx + sw + sspread, sy + sh - r, argb); // Right

        // Each pass draws one half-pixel row of the top corner band and its mirror in the bottom
        // band. The arc centre sits at osy + osr, so dy is the distance from the row's centre to
        // it.
        for (int i = 0; i < osr; i++) {
            double dy = (double) osr - 0.5 - (double) i;
            // Half-width of the outer arc on this row: with osr=14 and i=0, dy=13.5 and dxOuter =
            // round(sqrt(196-182.25)) = 4.
            int dxOuter = (int) Math.round(Math.sqrt(osr * osr - dy * dy));

            // Rows above or below the box lie outside it and are filled across their full span.
            // Later rows sit beside the box and fill only the ring between the inner arc of radius
            // r and the outer arc, on both sides.
            if (i < sspread) {
                gg.fill(sx + r - dxOuter, osy + i, sx + sw - r + dxOuter, osy + i + 1, argb);
                gg.fill(sx + r - dxOuter, osy + osh - 1 - i, sx + sw - r + dxOuter, osy + osh - i, argb);
            } else {
                int dxInner = (int) Math.round(Math.sqrt(r * r - dy * dy));
                gg.fill(sx + r - dxOuter, osy + i, sx + r - dxInner, osy + i + 1, argb);
                gg.fill(sx + sw - r + dxInner, osy + i, sx + sw - r + dxOuter, osy + i + 1, argb);
                gg.fill(sx + r - dxOuter, osy + osh - 1 - i, sx + r - dxInner, osy + osh - i, argb);
                gg.fill(sx + sw - r + dxInner, osy + osh - 1 - i, sx + sw - r + dxOuter, osy + osh - i, argb);
            }
        }

        pose.popMatrix();
    }

    public void gradientV(int x, int y, int w, int h, int top, int bottom) {
        if (w <= 0 || h <= 0) return;
        // One 1-pixel row per step, with t running from 0 to 1 so the first row is exactly top and
        // the last is exactly bottom: h=5 gives t = 0, .25, .5, .75, 1. The h==1 case avoids
        // dividing by zero.
        for (int i = 0; i < h; i++) {
            float t = h == 1 ? 0f : (float) i / (h - 1);
            gg.fill(x, y + i, x + w, y + i + 1, blend(top, bottom, t));
        }
    }

    public void gradientH(int x, int y, int w, int h, int left, int right) {
        if (w <= 0 || h <= 0) return;
        // Same as gradientV but one column per step, from left to right.
        for (int i = 0; i < w; i++) {
            float t = w == 1 ? 0f : (float) i / (w - 1);
            gg.fill(x + i, y, x + i + 1, y + h, blend(left, right, t));
        }
    }

    /**
     * Draws a fixed 4-pixel shadow, then the fill, then a 1-pixel border, each over the one
     * before.
     */
    public void panel(int x, int y, int w, int h, int background, int borderColor) {
        shadow(x, y, w, h, 4, NxPalette.SHADOW);
        rect(x, y, w, h, background);
        border(x, y, w, h, 1, borderColor);
    }

    public void divider(int x, int y, int w, int argb) {
        rect(x, y, w, 1, argb);
    }

    public void accentStripe(int x, int y, int h, int thickness, int argb) {
        rect(x, y, thickness, h, argb);
    }

    /**
     * Draws segments left to right, skips empty ones and returns the total advance in pixels. Code
     * segments are underlined, drawn in CODE_TEXT over a bordered box, and ignore baseColor. Bold
     * segments are measured after BOLD is applied, so the advance includes the bold style.
     */
    public int styledLine(java.util.List<NxText.Seg> segments, int x, int y, int baseColor) {
        int cx = x;
        for (NxText.Seg seg : segments) {
            if (seg.text().isEmpty()) continue;
            net.minecraft.network.chat.MutableComponent comp = Component.literal(seg.text()).withStyle(s -> s.withFont(CUSTOM_FONT));
            if (seg.code()) {
                comp.withStyle(net.minecraft.ChatFormatting.UNDERLINE);
                // Code segments advance by their CUSTOM_FONT width, like other segments. The box
                // behind them reaches 1 pixel past each side and above the text.
                int segW = font.width(comp);
                // The box starts one pixel up and is fontHeight()+1 tall, so it reaches the bottom
                // of the line height.
                rect(cx - 1, y - 1, segW + 2, fontHeight() + 1, NxPalette.CODE_BG);
                border(cx - 1, y - 1, segW + 2, fontHeight() + 1, 1, NxPalette.CODE_BORDER);
                gg.text(font, comp, cx, y, NxPalette.CODE_TEXT, false);
                cx += segW;
            } else if (seg.bold()) {
                comp.withStyle(net.minecraft.ChatFormatting.BOLD);
                gg.text(font, comp, cx, y, baseColor, false);
                cx += font.width(comp);
            } else {
                gg.text(font, comp, cx, y, baseColor, false);
                cx += font.width(comp);
            }
        }
        return cx - x;
    }

    /**
     * Each segment is measured with CUSTOM_FONT only. The bold and underline styles that
     * styledLine adds are not applied here.
     */
    public int styledWidth(java.util.List<NxText.Seg> segments) {
        int w = 0;
        for (NxText.Seg seg : segments) {
            net.minecraft.network.chat.MutableComponent comp = Component.literal(seg.text()).withStyle(s -> s.withFont(CUSTOM_FONT));
            w += font.width(comp);
        }
        return w;
    }

    /**
     * Fills the straight middle band at full width, then one half-pixel row per step of each
     * rounded cap, inset by r - dx. With radius 2 and a large box, r=4: i=0 gives dy=3.5 and
     * dx=round(1.94)=2, so the top row is inset 2. i=3 gives dx=round(3.97)=4, which is full
     * width.
     */
    public void fillRoundedRect(int x, int y, int w, int h, int radius, int argb) {
        if (radius <= 0) {
            rect(x, y, w, h, argb);
            return;
        }

        Matrix3x2fStack pose = gg.pose();
        pose.pushMatrix();
        // Scaling halves every coordinate drawn, which is why each input is doubled below. The
        // push and pop pair restores the caller's pose.
        pose.scale(0.5f, 0.5f);

        int sx = x * 2;
        int sy = y * 2;
        int sw = w * 2;
        int sh = h * 2;
        int sr = radius * 2;
        int maxRadius = Math.min(sw / 2, sh / 2);
        // Capping at half the smaller side keeps the top and bottom caps from crossing: a box 6
        // tall with radius 10 gets r = 6.
        int r = Math.min(sr, maxRadius);

        gg.fill(sx, sy + r, sx + sw, sy + sh - r, argb);

        for (int i = 0; i < r; i++) {
            double dy = (double) r - 0.5 - (double) i;
            int dx = (int) Math.round(Math.sqrt(r * r - dy * dy));

            gg.fill(sx + r - dx, sy + i, sx + sw - r + dx, sy + i + 1, argb);
            gg.fill(sx + r - dx, sy + sh - 1 - i, sx + sw - r + dx, sy + sh - i, argb);
        }

        pose.popMatrix();
    }

    public void roundedPanel(int x, int y, int w, int h, int radius, int background, int borderColor) {
        // The shadow uses the same radius as the panel, so its ring follows the panel's corners.
        shadow(x, y, w, h, radius, 4, NxPalette.SHADOW);
        fillRoundedRect(x, y, w, h, radius, background);
        // A border color of 0 skips the border.
        if (borderColor != 0 && borderColor != 0) {
            drawRoundedBorder(x, y, w, h, radius, borderColor);
        }
    }

    /**
     * Uses the same doubled coordinates as fillRoundedRect. The first t rows of each cap are solid
     * across the span between the outer arcs. Lower rows fill only the band between the outer arc
     * of radius r and the inner arc of radius r - t, so the curved edge stays one GUI pixel thick.
     */
    public void drawRoundedBorder(int x, int y, int w, int h, int radius, int argb) {
        if (radius <= 0) {
            border(x, y, w, h, 1, argb);
            return;
        }

        Matrix3x2fStack pose = gg.pose();
        pose.pushMatrix();
        pose.scale(0.5f, 0.5f);

        int sx = x * 2;
        int sy = y * 2;
        int sw = w * 2;
        int sh = h * 2;
        int sr = radius * 2;
        int maxRadius = Math.min(sw / 2, sh / 2);
        int r = Math.min(sr, maxRadius);
        int t = 2; // 1px thick lines become 2px in the scaled-down pose
        int rInner = r - t;

        gg.fill(sx, sy + r, sx + t, sy + sh - r, argb); // Left border
        gg.fill(sx + sw - t, sy + r, sx + sw, sy + sh - r, argb); // Right border

        for (int i = 0; i < r; i++) {
            double dy = (double) r - 0.5 - (double) i;
            int dxOuter = (int) Math.round(Math.sqrt(r * r - dy * dy));

            if (i < t) {
                gg.fill(sx + r - dxOuter, sy + i, sx + sw - r + dxOuter, sy + i + 1, argb);
                gg.fill(sx + r - dxOuter, sy + sh - 1 - i, sx + sw - r + dxOuter, sy + sh - i, argb);
            } else {
                int dxInner = (int) Math.round(Math.sqrt(rInner * rInner - dy * dy));
                gg.fill(sx + r - dxOuter, sy + i, sx + r - dxInner, sy + i + 1, argb);
                gg.fill(sx + sw - r + dxInner, sy + i, sx + sw - r + dxOuter, sy + i + 1, argb);
                gg.fill(sx + r - dxOuter, sy + sh - 1 - i, sx + r - dxInner, sy + sh - i, argb);
                gg.fill(sx + sw - r + dxInner, sy + sh - 1 - i, sx + sw - r + dxOuter, sy + sh - i, argb);
            }
        }

        pose.popMatrix();
    }

    public void progressBar(int x, int y, int w, int h, float progress, int trackColor, int fillColor) {
        rect(x, y, w, h, trackColor);
        // Progress is clamped to [0,1] and the width is truncated toward zero: w=100 with progress
        // 0.257 fills 25 pixels. A zero width skips the fill.
        int fillW = (int) (w * NxLayout.clamp(progress, 0.0, 1.0));
        if (fillW > 0) rect(x, y, fillW, h, fillColor);
    }

    /**
     * Interpolates each channel, alpha included, and rounds it, so t=0 gives a and t=1 gives b.
     * Blending 0xFF000000 with 0xFFFFFFFF at 0.5 gives 127.5 per colour channel, which rounds to
     * 128, so the result is 0xFF808080.
     */
    private static int blend(int a, int b, float t) {
        int aa = (a >>> 24) & 0xFF, ar = (a >>> 16) & 0xFF, ag = (a >>> 8) & 0xFF, ab = a & 0xFF;
        int ba = (b >>> 24) & 0xFF, br = (b >>> 16) & 0xFF, bg = (b >>> 8) & 0xFF, bb = b & 0xFF;
        int ra = Math.round(aa + (ba - aa) * t);
        int rr = Math.round(ar + (br - ar) * t);
        int rg = Math.round(ag + (bg - ag) * t);
        int rb = Math.round(ab + (bb - ab) * t);
        return (ra << 24) | (rr << 16) | (rg << 8) | rb;
    }
}

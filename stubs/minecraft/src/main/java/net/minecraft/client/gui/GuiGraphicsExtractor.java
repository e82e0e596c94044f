// Stand-in for Minecraft's GUI draw context: draws fills and text straight into an image with Java2D,
// following the pose matrix and a stack of scissor rectangles, and notes where each text landed.
package net.minecraft.client.gui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.network.chat.Component;

import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

/**
 * Draws fills and text at once into a Java2D image, where Minecraft's draw context only gathers
 * render state. A scissor clips both drawing and the recorded text list.
 */
public class GuiGraphicsExtractor {
    /**
     * Text is drawn in an AWT monospaced font at size 10, not Minecraft's own glyphs.
     */
    private static final java.awt.Font PLAIN = new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 10);
    private static final java.awt.Font BOLD = PLAIN.deriveFont(java.awt.Font.BOLD);

    /** A text as drawn, with its box in GUI coordinates (after the pose). */
    public record DrawnText(String text, float x, float y, float width, float height) {
    }

    private final Graphics2D g;
    private final int guiScale;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final Deque<Rectangle2D> scissors = new ArrayDeque<>();
    private final List<DrawnText> texts = new ArrayList<>();

    public GuiGraphicsExtractor(BufferedImage image, int guiScale) {
        this.g = image.createGraphics();
        this.guiScale = guiScale;
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    }

    public Matrix3x2fStack pose() {
        return pose;
    }

    public void fill(int x1, int y1, int x2, int y2, int argb) {
        use(argb);
        g.fill(new Rectangle2D.Float(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1)));
    }

    public void text(Font font, Component text, int x, int y, int argb, boolean dropShadow) {
        String s = text.getString();
        if (s.isEmpty()) return;
        if (dropShadow) {
            use(0xFF3F3F3F & argb | 0xFF000000);
            draw(text, s, x + 1, y + 1);
        }
        use(argb);
        draw(text, s, x, y);
        // Recording texts is host-side only: a text is noted when the centre of its box lies
        // inside the current scissor.
        Vector2f a = pose.transformPosition(x, y, new Vector2f());
        Vector2f b = pose.transformPosition(x + font.width(s), y + font.lineHeight, new Vector2f());
        Rectangle2D box = new Rectangle2D.Float(a.x, a.y, b.x - a.x, b.y - a.y);
        Rectangle2D clip = scissors.peek();
        if (clip == null || clip.contains(box.getCenterX(), box.getCenterY())) {
            texts.add(new DrawnText(s, a.x, a.y, b.x - a.x, b.y - a.y));
        }
    }

    public void enableScissor(int x1, int y1, int x2, int y2) {
        Vector2f a = pose.transformPosition(x1, y1, new Vector2f());
        Vector2f b = pose.transformPosition(x2, y2, new Vector2f());
        Rectangle2D r = new Rectangle2D.Float(a.x, a.y, b.x - a.x, b.y - a.y);
        Rectangle2D outer = scissors.peek();
        if (outer != null) r = r.createIntersection(outer);
        scissors.push(r);
    }

    public void disableScissor() {
        scissors.pop();
    }

    /** The texts drawn so far, topmost last. */
    public List<DrawnText> texts() {
        return texts;
    }

    public void close() {
        g.dispose();
    }

    private void draw(Component text, String s, int x, int y) {
        g.setFont(text.getStyle().isBold() ? BOLD : PLAIN);
        g.drawString(s, x, y + 8);
        if (text.getStyle().isUnderlined()) g.fill(new Rectangle2D.Float(x, y + 9, s.length() * Font.CHAR_WIDTH, 1));
    }

    /** Sets colour, clip and transform (GUI scale times the pose) for the next draw. */
    private void use(int argb) {
        g.setColor(new Color(argb, true));
        g.setTransform(new AffineTransform());
        Rectangle2D clip = scissors.peek();
        g.setClip(clip == null ? null : new Rectangle2D.Double(clip.getX() * guiScale, clip.getY() * guiScale,
                clip.getWidth() * guiScale, clip.getHeight() * guiScale));
        AffineTransform t = AffineTransform.getScaleInstance(guiScale, guiScale);
        t.concatenate(new AffineTransform(pose.m00, pose.m01, pose.m10, pose.m11, pose.m20, pose.m21));
        g.setTransform(t);
    }
}

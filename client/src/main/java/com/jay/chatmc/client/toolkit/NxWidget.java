package com.jay.chatmc.client.toolkit;

/**
 * Base class for all Nexa Toolkit UI widgets.
 *
 * Each widget has:
 *   - bounds (x, y, width, height)
 *   - margin/padding (in pixels)
 *   - flex grow factor for layout
 *   - hover/press state
 *
 * Widgets are light-weight; they hold no GL state of their own.
 */
public abstract class NxWidget {

    // -------- geometry --------
    public int x, y, width, height;

    // -------- layout --------
    public int flexGrow = 0;       // 0 = fixed size, >0 = participates in flex distribution
    /**
     * Padding is a single value applied the same way on all sides.
     */
    public int marginTop = 0, marginBottom = 0, marginLeft = 0, marginRight = 0;
    public int padding = 0;

    // -------- state --------
    public boolean visible = true;
    public boolean active = true;
    /**
     * Hover is true only when the widget is visible and active, and it is refreshed by updateHover
     * during render.
     */
    protected boolean hovered;
    protected boolean pressed;

    // -------- parent container (optional) --------
    public NxWidget parent;

    // ============== margin helpers ==============
    public <T extends NxWidget> T margins(int all) {
        marginTop = marginBottom = marginLeft = marginRight = all;
        return (T) this;
    }

    public <T extends NxWidget> T margins(int vertical, int horizontal) {
        marginTop = marginBottom = vertical;
        marginLeft = marginRight = horizontal;
        return (T) this;
    }

    public <T extends NxWidget> T flex(int grow) {
        this.flexGrow = grow;
        return (T) this;
    }

    public <T extends NxWidget> T padding(int all) {
        this.padding = all;
        return (T) this;
    }

    // ============== geometry ==============
    public void setBounds(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        this.width = w;
        this.height = h;
    }

    public boolean contains(int mx, int my) {
        // Bounds are half-open: the pixel at x + width or y + height is outside the widget.
        return mx >= x && mx < x + width && my >= y && my < y + height;
    }

    public void updateHover(int mx, int my) {
        hovered = visible && active && contains(mx, my);
    }

    // ============== lifecycle ==============
    public abstract void render(NxGraphics g, int mouseX, int mouseY, float partialTick);

    public boolean mouseClicked(double mx, double my, int button) {
        return false;
    }

    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        return false;
    }

    /**
     * The press state is cleared on any release, even one outside the bounds, so a drag that
     * leaves the widget does not stay pressed.
     */
    public void mouseReleased(double mx, double my, int button) {
        pressed = false;
    }

    public void tick() {
        // default no-op
    }
}

/*
 * Keeps the vertical offset of a viewport over taller content and draws a fading scrollbar for it.
 * The wheel and ensureVisible move targetScroll, and tick eases the shown scroll toward it, while
 * thumb dragging and scrollToBottom set both at once for an immediate jump. The easing and the
 * fade advance only when tick is called, and mouse input must use the same coordinates as the
 * viewport. Offsets stay between 0 and maxScroll.
 */
package com.jay.chatmc.client.toolkit;

public final class NxScrollArea {

    private int viewportX;
    private int viewportY;
    private int viewportW;
    private int viewportH;
    private int contentHeight;

    private double scroll;
    private double targetScroll;

    private boolean draggingThumb;
    private double thumbDragOffset;

    private float scrollbarOpacity;
    private long lastScrollActivity;

    public void setViewport(int x, int y, int w, int h) {
        this.viewportX = x;
        this.viewportY = y;
        this.viewportW = w;
        this.viewportH = h;
        // clamp bounds only the shown scroll; targetScroll is bounded separately by clampTarget.
        clamp();
    }

    public void setContentHeight(int contentHeight) {
        this.contentHeight = Math.max(0, contentHeight);
        clamp();
    }

    public int scroll() {
        return (int) scroll;
    }

    public int maxScroll() {
        // Zero when the content fits, which makes the wheel, clicks and track drawing all do
        // nothing.
        return Math.max(0, contentHeight - viewportH);
    }

    public void clamp() {
        double max = maxScroll();
        if (scroll > max) scroll = max;
        if (scroll < 0) scroll = 0;
    }

    public boolean mouseScrolled(double verticalAmount) {
        if (maxScroll() <= 0) return false;
        // One wheel notch up (verticalAmount 1) lowers the target by 16 pixels, moving toward the
        // top of the content.
        targetScroll -= verticalAmount * 16.0;
        clampTarget();
        lastScrollActivity = System.currentTimeMillis();
        return true;
    }

    public void scrollToBottom() {
        targetScroll = maxScroll();
        scroll = targetScroll;
    }

    /**
     * Moves the target by the smallest amount that brings the range into view, measured from the
     * shown scroll: with viewportH 200 and scroll 100, a range at 80 of height 20 has top -20, so
     * the target drops by 20; a range at 250 of height 50 ends at 200 and needs nothing.
     */
    public void ensureVisible(int contentTop, int contentH) {
        int top = contentTop - (int) scroll;
        int bottom = top + contentH;
        if (top < 0) {
            targetScroll += top;
        } else if (bottom > viewportH) {
            targetScroll += bottom - viewportH;
        }
        clampTarget();
    }

    private void clampTarget() {
        double max = maxScroll();
        if (targetScroll > max) targetScroll = max;
        if (targetScroll < 0) targetScroll = 0;
    }

    public void tick() {
        // Within half a pixel the offset snaps to the target so the easing ends instead of
        // creeping on forever.
        if (Math.abs(scroll - targetScroll) > 0.5) {
            scroll = NxLayout.lerp((float) scroll, (float) targetScroll, 0.25f);
        } else {
            scroll = targetScroll;
        }
        clamp();
        // The scrollbar fades out after a period without scroll activity.
        long now = System.currentTimeMillis();
        float target = (now - lastScrollActivity < 1500L || draggingThumb) ? 1f : 0f;
        scrollbarOpacity = NxLayout.lerp(scrollbarOpacity, target, 0.15f);
        // Snapping the ends lets opacity reach exactly 0, where renderTrack stops drawing, and
        // exactly 1.
        if (scrollbarOpacity < 0.01f && target == 0f) scrollbarOpacity = 0f;
        if (scrollbarOpacity > 0.99f && target == 1f) scrollbarOpacity = 1f;
    }

    public int trackX() {
        // The drawn track is 4 pixels wide and 6 pixels in from the viewport's right edge; hit
        // tests widen it to tx - 1 through tx + 5.
        return viewportX + viewportW - 6;
    }

    private int trackY() {
        return viewportY + 2;
    }

    private int trackH() {
        return viewportH - 4;
    }

    private int thumbHeight() {
        if (contentHeight <= 0) return trackH();
        // Thumb length is the visible share of the track with a 24-pixel floor: viewportH 200 over
        // 800 of content on a 196-pixel track gives 49.
        return Math.max(24, (int) ((double) viewportH / contentHeight * trackH()));
    }

    private int thumbY() {
        int max = maxScroll();
        if (max <= 0) return trackY();
        // Continuing that example with maxScroll 600 and scroll 300, the thumb sits (196 - 49) *
        // 0.5 = 73 pixels down the track.
        return trackY() + (int) (scroll / max * (trackH() - thumbHeight()));
    }

    public boolean thumbHit(int mx, int my) {
        int tx = trackX();
        int ty = thumbY();
        int th = thumbHeight();
        return mx >= tx - 1 && mx <= tx + 5 && my >= ty && my < ty + th;
    }

    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button != 0 || maxScroll() <= 0) return false;
        int mx = (int) mouseX;
        int my = (int) mouseY;
        if (thumbHit(mx, my)) {
            draggingThumb = true;
            // Remembering where on the thumb it was grabbed keeps that point under the pointer
            // while dragging.
            thumbDragOffset = my - thumbY();
            lastScrollActivity = System.currentTimeMillis();
            return true;
        }
        if (mx >= trackX() - 1 && mx <= trackX() + 5 && my >= trackY() && my < trackY() + trackH()) {
            draggingThumb = true;
            // A click on bare track centers the thumb on the pointer and starts a drag from there.
            thumbDragOffset = thumbHeight() / 2.0;
            scrollFromMouse(my);
            lastScrollActivity = System.currentTimeMillis();
            return true;
        }
        return false;
    }

    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (!draggingThumb) return false;
        scrollFromMouse((int) mouseY);
        lastScrollActivity = System.currentTimeMillis();
        return true;
    }

    public void mouseReleased() {
        draggingThumb = false;
    }

    private void scrollFromMouse(int my) {
        int th = thumbHeight();
        int trH = trackH();
        int usable = trH - th;
        if (usable <= 0) return;
        // Inverts the thumb placement; usable space is zero or less when the thumb fills the
        // track, and the offset is then left unchanged.
        double rel = (my - thumbDragOffset - trackY()) / usable;
        targetScroll = NxLayout.clamp(rel, 0.0, 1.0) * maxScroll();
        scroll = targetScroll;
    }

    public void renderTrack(NxGraphics g, int mouseX, int mouseY) {
        if (maxScroll() <= 0) return;
        int tx = trackX();
        // Hovering a wider zone around the track, over the full viewport height, counts as
        // activity so the bar fades in before any scrolling.
        if (mouseX >= tx - 4 && mouseX <= tx + 8
                && mouseY >= viewportY && mouseY < viewportY + viewportH) {
            lastScrollActivity = System.currentTimeMillis();
        }
        if (scrollbarOpacity < 0.01f) return;

        int trackTop = trackY();
        int trH = trackH();
        int th = thumbHeight();
        int thumbTop = thumbY();
        boolean hover = thumbHit(mouseX, mouseY) || draggingThumb;
        // Track and thumb are white with alpha scaled by opacity: at 0.5 the track alpha 0x1A
        // becomes 0x0D.
        int trackColor = ((int)(0x1A * scrollbarOpacity) << 24) | 0xFFFFFF;
        int thumbColor = hover
                ? (((int)(0x99 * scrollbarOpacity) << 24) | 0xFFFFFF)
                : (((int)(0x66 * scrollbarOpacity) << 24) | 0xFFFFFF);

        g.fillRoundedRect(tx, trackTop, 4, trH, 2, trackColor);
        g.fillRoundedRect(tx, thumbTop, 4, th, 2, thumbColor);
    }
}

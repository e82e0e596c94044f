/*
 * A 28 by 14 pixel pill switch whose on flag flips on a left click inside its bounds and is then
 * reported to the optional OnChange callback. Each render frame eases thumbPosition toward 0 or 1
 * through NxAnimator.spring, so the thumb slides instead of jumping.
 */
package com.jay.chatmc.client.toolkit;

/**
 * Mini pill switch.
 */
public final class NxToggle extends NxWidget {

    private final OnChange onChange;
    private boolean on;
    /**
     * Animated thumb offset; 0 places the thumb at the left end and 1 at the right end of its
     * travel.
     */
    private float thumbPosition;

    public NxToggle(int x, int y, boolean initial, OnChange onChange) {
        this.on = initial;
        this.thumbPosition = initial ? 1f : 0f;
        this.onChange = onChange;
        setBounds(x, y, 28, 14);
    }

    public boolean isOn() {
        return on;
    }

    /**
     * Changes the state without calling onChange; the thumb slides to match on the next render.
     */
    public void setOn(boolean on) {
        this.on = on;
    }

    @Override
    public void tick() {
    }

    @Override
    public void render(NxGraphics g, int mouseX, int mouseY, float delta) {
        if (!visible) return;
        updateHover(mouseX, mouseY);

        float target = on ? 1f : 0f;
        thumbPosition = NxAnimator.spring(thumbPosition, target, delta, 20f);

        int trackBorder = on ? 0xFF3A7BD9 : 0x40FFFFFF; // Blue when on, subtle white when off

        if (on) {
            g.fillRoundedRect(x, y, width, height, height / 2, 0xFF4F9DFF); // Blue track
        } else {
            g.fillRoundedRect(x, y, width, height, height / 2, 0xFF0F1115); // Dark empty track
        }

        // With the default 28 by 14 bounds, the thumb is 10 pixels and travel is 14, so thumbX
        // runs from x + 2 to x + 16.
        int thumbSize = height - 4;
        int travel = width - thumbSize - 4;
        int thumbX = x + 2 + (int) (travel * thumbPosition);
        int thumbY = y + 2;

        // Soft white thumb
        g.fillRoundedRect(thumbX, thumbY, thumbSize, thumbSize, thumbSize / 2, 0xFFE8EAED);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!visible || !active || button != 0) return false;
        if (contains((int) mouseX, (int) mouseY)) {
            // The callback receives the state after the flip.
            on = !on;
            if (onChange != null) onChange.onChange(on);
            return true;
        }
        return false;
    }

    public interface OnChange {
        void onChange(boolean value);
    }
}

/*
 * Horizontal slider holding a value kept between 0 and 1, with an optional formatter that draws a
 * label on the right and shortens the track, and an optional step for snapping. A click inside the
 * bounds sets the value and starts a drag that keeps updating it until release, calling onChange
 * only when the value actually changes. Rendering animates the fill and knob toward the value, and
 * the mouse mapping uses the label width from the last render.
 */
package com.jay.chatmc.client.toolkit;

public final class NxSlider extends NxWidget {

    public interface OnChange {
        void onChange(double value);
    }

    public interface ValueFormatter {
        String format(double value);
    }

    private double value;
    private final OnChange onChange;
    private boolean dragging;
    private ValueFormatter formatter;
    private double step;
    private float hoverAnim = 0f;
    private float fillAnim = 0f;
    /** Width taken by the value label at the last render. */
    private int lastLabelW = 0;

    /**
     * Height is fixed at 14; without a formatter or step there is no label and no snapping.
     */
    public NxSlider(int x, int y, int w, boolean active, double initial, OnChange onChange) {
        this.value = NxLayout.clamp(initial, 0.0, 1.0);
        this.onChange = onChange;
        this.active = active;
        setBounds(x, y, w, 14);
    }

    public NxSlider(int x, int y, int w, boolean active, double initial, OnChange onChange,
                    ValueFormatter formatter, double step) {
        this(x, y, w, active, initial, onChange);
        this.formatter = formatter;
        this.step = step;
    }

    public double value() {
        return value;
    }

    public void setValue(double value) {
        this.value = NxLayout.clamp(value, 0.0, 1.0);
    }

    private double valueFromMouse(double mouseX) {
        int trackX = x + 2;
        // The track spans the width minus the label and 2-pixel insets: width 100 with a 30-pixel
        // label gives 66, so a pointer at x + 35 yields 33 / 66 = 0.5.
        int trackW = width - lastLabelW - 4;
        if (trackW <= 0) return 0.0;
        double raw = NxLayout.clamp((mouseX - trackX) / trackW, 0.0, 1.0);
        // A step of 0 or less disables snapping.
        if (step > 0) raw = NxLayout.snapToStep(raw, step);
        return raw;
    }

    @Override
    public void render(NxGraphics g, int mouseX, int mouseY, float delta) {
        if (!visible) return;
        updateHover(mouseX, mouseY);
        hoverAnim = NxAnimator.spring(hoverAnim, (hovered || dragging) ? 1f : 0f, delta, 15f);
        // The value changes instantly while fillAnim trails it, so the fill and knob glide toward
        // it.
        fillAnim = NxAnimator.spring(fillAnim, (float) value, delta, 25f);

        int labelW = 0;
        String valueLabel = null;
        if (formatter != null) {
            valueLabel = formatter.format(value);
            labelW = g.textWidth(valueLabel) + 6;
        }

        lastLabelW = labelW;
        int sliderW = width - labelW;
        int trackY = y + height / 2 - 2;
        g.fillRoundedRect(x + 2, trackY, sliderW - 4, 4, 2, 0xFF0F1115);

        int fillW = Math.round((sliderW - 4) * fillAnim);
        if (fillW > 0) {
            g.fillRoundedRect(x + 2, trackY, fillW, 4, 2, active ? 0xFF4F9DFF : 0xFF6B7280);
        }

        int dotSize = (int) (10 + 2f * hoverAnim);
        // The knob is centered on the end of the animated fill, not on the value itself.
        int dotX = x + 2 + fillW - dotSize / 2;
        int dotY = y + height / 2 - dotSize / 2;
        int dotC = active ? NxAnimator.lerpColor(0xFFE8EAED, 0xFF4F9DFF, hoverAnim) : 0xFF6B7280;
        g.fillRoundedRect(dotX, dotY, dotSize, dotSize, dotSize / 2, dotC);

        if (valueLabel != null) {
            g.text(valueLabel, x + sliderW + 4, y + (height - g.fontHeight()) / 2, 0xFFA0A4AB);
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!visible || !active || button != 0) return false;
        if (contains((int) mouseX, (int) mouseY)) {
            dragging = true;
            double v = valueFromMouse(mouseX);
            // onChange fires only when the new value differs, so repeated positions on the same
            // step stay silent.
            if (v != value) {
                value = v;
                if (onChange != null) onChange.onChange(value);
            }
            // The click is consumed even when the value is unchanged, since it still starts a
            // drag.
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Once dragging, pointer positions beyond the bounds still update the value, clamped to
        // the track ends.
        if (!dragging) return false;
        double v = valueFromMouse(mouseX);
        if (v != value) {
            value = v;
            if (onChange != null) onChange.onChange(value);
        }
        return true;
    }

    @Override
    public void mouseReleased(double mouseX, double mouseY, int button) {
        // Any release ends the drag, whatever the button or position.
        dragging = false;
    }
}

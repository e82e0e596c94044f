/*
 * Draws a rounded flat button whose background fades between a normal, hover and press color, and
 * runs its callback on a left click inside its bounds. Each render call moves hoverAnim and
 * pressAnim toward 0 or 1 with NxAnimator.spring, then blends the variant's colors by those
 * factors. The callback fires from mouseClicked, on press rather than on release, and
 * mouseReleased ends the press look. pressed is set only by mouseClicked and cleared by
 * mouseReleased.
 */
package com.jay.chatmc.client.toolkit;

import net.minecraft.network.chat.Component;

/**
 * Flat button with icon support, three variants (normal, accent, danger),
 * animated hover and press states, and smooth color lerp.
 */
public final class NxButton extends NxWidget {

    public enum Variant { NORMAL, ACCENT, DANGER }

    public interface OnPress {
        void onPress(NxButton button);
    }

    private Component label;
    private final Variant variant;
    private final OnPress onPress;
    private NxIconButton.Icon icon;
    /**
     * Blend factors that start at 0 and are driven toward 0 or 1; spring caps each step at the
     * full remaining distance, so they do not overshoot that target.
     */
    private float hoverAnim = 0f;
    private float pressAnim = 0f;

    public NxButton(int x, int y, int w, int h, Component label, Variant variant, OnPress onPress) {
        this.label = label;
        this.variant = variant;
        this.onPress = onPress;
        setBounds(x, y, w, h);
    }

    public NxButton(int x, int y, int w, int h, String label, Variant variant, OnPress onPress) {
        this(x, y, w, h, Component.literal(label), variant, onPress);
    }

    public void setLabel(Component label) {
        this.label = label;
    }

    public Component label() {
        return label;
    }

    public NxButton withIcon(NxIconButton.Icon icon) {
        this.icon = icon;
        return this;
    }

    @Override
    public void render(NxGraphics g, int mouseX, int mouseY, float delta) {
        if (!visible)
            return;
        updateHover(mouseX, mouseY);

        // The hover target drops to 0 while pressed, so the press color takes over. Press uses a
        // higher stiffness: at delta 0.05, hover closes 75% of its gap while press gets min(1.25,
        // 1) = 1 and lands on its target.
        hoverAnim = NxAnimator.spring(hoverAnim, (hovered && !pressed) ? 1f : 0f, delta, 15f);
        pressAnim = NxAnimator.spring(pressAnim, pressed ? 1f : 0f, delta, 25f);

        int bgNormal, bgHover, bgPress, fg;
        switch (variant) {
            case ACCENT -> {
                bgNormal = 0xFF4F9DFF;
                bgHover = 0xFF6AB0FF;
                bgPress = 0xFF3A7BD9;
                fg = 0xFFE8EAED;
            }
            case DANGER -> {
                bgNormal = 0xFF1A1D24;
                bgHover = 0xFFFF5C5C;
                bgPress = 0xFF6E2A2A;
                // The foreground follows the raw hovered flag, so the text color switches at once
                // while the red background fades in.
                fg = hovered ? 0xFFE8EAED : 0xFFFF5C5C;
            }
            default -> {
                bgNormal = 0xFF1A1D24;
                bgHover = 0xFF272B36;
                bgPress = 0xFF16181D;
                // Only NORMAL dims its label when inactive; ACCENT and DANGER keep their colors
                // either way.
                fg = active ? 0xFFE8EAED : 0xFF6B7280;
            }
        }

        int bg = NxAnimator.lerpColor(bgNormal, bgHover, hoverAnim);
        // The press blend starts from the hover-mixed color, so with pressAnim 0 the result is
        // just the hover blend, for example halfway between normal and hover at hoverAnim 0.5.
        bg = NxAnimator.lerpColor(bg, bgPress, pressAnim);

        int radius = 4;
        g.shadow(x, y, width, height, radius, 2, NxPalette.SHADOW);
        g.fillRoundedRect(x, y, width, height, radius, bg);

        if (icon != null) {
            int labelW = g.textWidth(label);
            int iconSize = 8;
            int gap = 4;
            int totalW = iconSize + gap + labelW;
            // Centers the 8 px icon, the 4 px gap and the label as one width; a 40 px label gives
            // a group 52 px wide.
            int startX = NxLayout.center(x, width, totalW);
            int iconY = y + height / 2;

            // Icon and label are centered together as one group
            NxIconButton.drawIconPublic(g, icon, startX + iconSize / 2, iconY, fg);
            g.text(label, startX + iconSize + gap, NxLayout.center(y, height, g.fontHeight()), fg);
        } else {
            int labelW = g.textWidth(label);
            int labelX = NxLayout.center(x, width, labelW);
            int labelY = NxLayout.center(y, height, g.fontHeight());
            g.text(label, labelX, labelY, fg);
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (visible && active && button == 0) {
            if (contains((int) mouseX, (int) mouseY)) {
                // Marks the button pressed so the next frames animate toward the press color; it
                // stays pressed until mouseReleased.
                pressed = true;
                if (onPress != null)
                    onPress.onPress(this);
                return true;
            }
        }
        return false;
    }

    @Override
    public void mouseReleased(double mouseX, double mouseY, int button) {
        // Clears the press for any button and any position, so releasing outside the bounds still
        // ends the press look.
        pressed = false;
    }
}

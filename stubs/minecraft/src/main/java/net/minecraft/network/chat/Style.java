// Stand-in for Minecraft's Style: keeps bold, underline and the click event; colour, hover and font are ignored.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public final class Style {
    public static final Style EMPTY = new Style(false, false, null);

    private final boolean bold;
    private final boolean underlined;
    private final ClickEvent clickEvent;

    private Style(boolean bold, boolean underlined, ClickEvent clickEvent) {
        this.bold = bold;
        this.underlined = underlined;
        this.clickEvent = clickEvent;
    }

    public Style withColor(ChatFormatting color) {
        return this;
    }

    public Style withBold(Boolean bold) {
        // A null argument fails on unboxing here, whereas Minecraft's Style takes null as unset.
        return new Style(bold, underlined, clickEvent);
    }

    public Style withUnderlined(Boolean underlined) {
        return new Style(bold, underlined, clickEvent);
    }

    public Style withClickEvent(ClickEvent clickEvent) {
        return new Style(bold, underlined, clickEvent);
    }

    public Style withHoverEvent(HoverEvent hoverEvent) {
        return this;
    }

    public Style withFont(FontDescription font) {
        return this;
    }

    public Style applyFormat(ChatFormatting f) {
        return switch (f) {
            case BOLD -> withBold(true);
            case UNDERLINE -> withUnderlined(true);
            // Italic, reset and colour formats also leave the style unchanged here, unlike
            // Minecraft.
            default -> this;
        };
    }

    public boolean isBold() {
        return bold;
    }

    public boolean isUnderlined() {
        return underlined;
    }

    public ClickEvent getClickEvent() {
        return clickEvent;
    }
}

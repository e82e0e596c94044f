// Stand-in for Minecraft's Style: an immutable set of colour, format flags, click/hover events and font.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public final class Style {
    public static final Style EMPTY = new Style(null, false, false, false, null, null, null);

    private final ChatFormatting color;
    private final boolean bold;
    private final boolean italic;
    private final boolean underlined;
    private final ClickEvent clickEvent;
    private final HoverEvent hoverEvent;
    private final FontDescription font;

    private Style(ChatFormatting color, boolean bold, boolean italic, boolean underlined,
                  ClickEvent clickEvent, HoverEvent hoverEvent, FontDescription font) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.underlined = underlined;
        this.clickEvent = clickEvent;
        this.hoverEvent = hoverEvent;
        this.font = font;
    }

    public Style withColor(ChatFormatting color) {
        return new Style(color, bold, italic, underlined, clickEvent, hoverEvent, font);
    }

    public Style withBold(Boolean bold) {
        return new Style(color, bold, italic, underlined, clickEvent, hoverEvent, font);
    }

    public Style withItalic(Boolean italic) {
        return new Style(color, bold, italic, underlined, clickEvent, hoverEvent, font);
    }

    public Style withUnderlined(Boolean underlined) {
        return new Style(color, bold, italic, underlined, clickEvent, hoverEvent, font);
    }

    public Style withClickEvent(ClickEvent clickEvent) {
        return new Style(color, bold, italic, underlined, clickEvent, hoverEvent, font);
    }

    public Style withHoverEvent(HoverEvent hoverEvent) {
        return new Style(color, bold, italic, underlined, clickEvent, hoverEvent, font);
    }

    public Style withFont(FontDescription font) {
        return new Style(color, bold, italic, underlined, clickEvent, hoverEvent, font);
    }

    public Style applyFormat(ChatFormatting f) {
        return switch (f) {
            case BOLD -> withBold(true);
            case ITALIC -> withItalic(true);
            case UNDERLINE -> withUnderlined(true);
            default -> withColor(f);
        };
    }

    public ChatFormatting getColor() {
        return color;
    }

    public boolean isBold() {
        return bold;
    }

    public boolean isItalic() {
        return italic;
    }

    public boolean isUnderlined() {
        return underlined;
    }

    public ClickEvent getClickEvent() {
        return clickEvent;
    }

    public HoverEvent getHoverEvent() {
        return hoverEvent;
    }

    public FontDescription getFont() {
        return font;
    }
}

/*
 * Holds the toolkit's shared colours as packed ARGB int constants, where the top byte is alpha:
 * 0xFF is opaque and lower values are translucent. Widgets read the constants directly. NxGraphics
 * uses SHADOW for panel shadows and the three CODE colours for inline code, and NxIconButton uses
 * the surface, text and accent colours. The private constructor means the class only serves as a
 * holder of constants.
 */
package com.jay.chatmc.client.toolkit;

public final class NxPalette {

    // ---- Backdrops ----
    public static final int BG_DIM          = 0x90000000;  // translucent full-screen dim
    /**
     * Alpha F0 leaves the window backdrop slightly see-through.
     */
    public static final int WINDOW_BG       = 0xF0101216;  // rgb(16,18,22) window backdrop
    public static final int TITLE_BAR_BG    = 0xFF171A21;  // rgb(23,26,33) titlebar fill
    public static final int TITLE_BAR_INACTIVE = 0xFF14161C; // rgb(20,22,28)
    public static final int BORDER          = 0x40FFFFFF;  // white, 25%
    public static final int BORDER_SUBTLE   = 0x22FFFFFF;  // white, ~13%
    /** Drop shadow of panels, buttons and the window. */
    public static final int SHADOW          = 0x70000000;

    // ---- Surfaces (tonal elevation) ----
    public static final int SURFACE          = 0xFF1A1D24;  // rgb(26,29,36) panel
    public static final int SURFACE_RAISED   = 0xFF21252E;  // rgb(33,37,46) card
    public static final int SURFACE_HOVER    = 0xFF272B36;  // rgb(39,43,54)
    public static final int SURFACE_PRESSED  = 0xFF16181D;  // rgb(22,24,29)
    /**
     * Darker than SURFACE, so inset areas read as recessed below panels.
     */
    public static final int INSET            = 0xFF0F1115;  // rgb(15,17,21)
    public static final int TAB_RAIL         = 0xFF131519;  // rgb(19,21,25)

    // ---- Accent ----
    public static final int ACCENT           = 0xFF4F9DFF;  // rgb(79,157,255)
    public static final int ACCENT_DIM       = 0xFF2A5A9E;  // rgb(42,90,158)
    /**
     * Same RGB as ACCENT at partial alpha, so it tints whatever is drawn beneath.
     */
    public static final int ACCENT_SOFT      = 0x334F9DFF;  // 20%
    public static final int ACCENT_PRESS     = 0xFF3A7BD9;  // rgb(58,123,217)
    public static final int ACCENT_HOVER     = 0xFF6AB0FF;  // rgb(106,176,255)

    // ---- Status ----
    public static final int DANGER           = 0xFFFF5C5C;  // rgb(255,92,92)
    public static final int DANGER_DIM       = 0xFF6E2A2A;  // rgb(110,42,42)
    public static final int SUCCESS          = 0xFF4ADE80;  // rgb(74,222,128)
    public static final int WARNING          = 0xFFFBBF24;  // rgb(251,191,36)
    /**
     * Same value as PILL_THINKING.
     */
    public static final int WARNING_SOFT     = 0xFF3A2E12;  // rgb(58,46,18) warning tint

    // ---- Text ----
    public static final int TEXT_PRIMARY     = 0xFFE8EAED;  // rgb(232,234,237)
    public static final int TEXT_SECONDARY   = 0xFFA0A4AB;  // rgb(160,164,171)
    public static final int TEXT_MUTED       = 0xFF6B7280;  // rgb(107,114,128)
    public static final int TEXT_INVERTED    = 0xFF0B0D10;  // rgb(11,13,16)

    // ---- Chat bubbles ----
    public static final int BUBBLE_PLAYER    = 0xFF1E3A5F;  // rgb(30,58,95)
    public static final int BUBBLE_PLAYER_BORDER = 0xFF2F5C8A; // rgb(47,92,138)
    public static final int BUBBLE_ASSISTANT = 0xFF22252B;  // rgb(34,37,43)
    public static final int BUBBLE_ASSISTANT_BORDER = 0x33FFFFFF; // white, 20%

    // ---- Code ----
    public static final int CODE_BG          = 0xFF0B0D12;  // rgb(11,13,18)
    public static final int CODE_TEXT        = 0xFF7DD3FC;  // rgb(125,211,252)
    /**
     * Same value as BORDER_SUBTLE.
     */
    public static final int CODE_BORDER      = 0x22FFFFFF;  // white, ~13%

    // ---- Scrollbar ----
    public static final int SCROLL_TRACK     = 0x1AFFFFFF;
    public static final int SCROLL_THUMB     = 0x66FFFFFF;
    public static final int SCROLL_THUMB_HOVER = 0x99FFFFFF;

    // ---- Status pill ----
    public static final int PILL_READY           = 0xFF134E2A;  // rgb(19,78,42)
    public static final int PILL_READY_BORDER    = 0xFF2DA458;  // rgb(45,164,88)
    public static final int PILL_THINKING        = 0xFF3A2E12;  // rgb(58,46,18)
    /**
     * Same value as WARNING.
     */
    public static final int PILL_THINKING_BORDER = 0xFFFBBF24;  // rgb(251,191,36)

    public static final int DROPDOWN_BG          = 0xF0181C23;  // rgb(24,28,35)
    /**
     * Same value as SURFACE_HOVER.
     */
    public static final int DROPDOWN_HOVER       = 0xFF272B36;  // rgb(39,43,54)
    public static final int DROPDOWN_BORDER      = 0x55FFFFFF;  // white, ~33%

    public static final int TOOLTIP_BG           = 0xF0202428;  // rgb(32,36,40)
    public static final int TOOLTIP_BORDER        = 0x66FFFFFF;
    public static final int TOOLTIP_TEXT          = 0xFFD0D4DA;  // rgb(208,212,218)

    /**
     * FOCUS_BORDER and PROGRESS_FILL equal ACCENT, and PROGRESS_TRACK equals INSET.
     */
    public static final int FOCUS_BORDER         = 0xFF4F9DFF;
    public static final int PROGRESS_TRACK       = 0xFF0F1115;
    public static final int PROGRESS_FILL        = 0xFF4F9DFF;

    private NxPalette() {}
}

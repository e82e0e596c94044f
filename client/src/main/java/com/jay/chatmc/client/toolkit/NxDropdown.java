/*
 * Shows the selected option in a closed box and, while open, draws a list of every option below it
 * through renderOverlay. mouseClicked alone changes the open flag: a left click on the closed box
 * opens it. While it is open, every left click is reported as handled, and a click on a row also
 * selects that row and notifies onSelect. The list geometry (4 px padding, one row per option,
 * each as tall as the widget) is computed separately in renderOverlay and mouseClicked, so the two
 * must change together. renderOverlay has to run after the other widgets render so the list is
 * drawn over them.
 */
package com.jay.chatmc.client.toolkit;

/**
 * Flat dropdown select with custom-rendered options list.
 * Click toggles the popup; clicks outside the options list
 * close it without changing selection.
 */
public final class NxDropdown extends NxWidget {

    public interface OnSelect {
        void onSelect(int index, String value);
    }

    private final String[] options;
    /**
     * render and selectedValue index options with this directly, so it must stay within the
     * array's bounds.
     */
    private int selectedIndex = 0;
    private boolean open = false;
    /**
     * Recomputed only in renderOverlay; -1 means the pointer is not over any row.
     */
    private int hoveredOption = -1;
    private final OnSelect onSelect;

    public NxDropdown(int x, int y, int w, int h, String[] options, int initialIndex, OnSelect onSelect) {
        this.options = options;
        this.selectedIndex = NxLayout.clamp(initialIndex, 0, options.length - 1);
        this.onSelect = onSelect;
        setBounds(x, y, w, h);
    }

    public boolean isOpen() {
        return open;
    }

    public int selectedIndex() {
        return selectedIndex;
    }

    public String selectedValue() {
        return options[selectedIndex];
    }

    @Override
    public void render(NxGraphics g, int mouseX, int mouseY, float delta) {
        if (!visible)
            return;

        updateHover(mouseX, mouseY);
        // The open state takes precedence, so the box keeps its darkest color while the list is
        // showing, even when hovered.
        int bg = open ? 0xFF16181D : (hovered ? 0xFF272B36 : 0xFF1A1D24);
        g.fillRoundedRect(x, y, width, height, 4, bg);

        String label = options[selectedIndex];
        int textY = NxLayout.center(y, height, g.fontHeight());
        g.text(label, x + 6, textY, active ? 0xFFE8EAED : 0xFF6B7280);

        int chevronX = x + width - 10;
        int chevronY = y + height / 2;
        NxIconButton.drawIconPublic(g, NxIconButton.Icon.CHEVRON_DOWN, chevronX, chevronY, active ? 0xFFA0A4AB : 0xFF6B7280);
    }

    /**
     * Renders the dropdown popup as an overlay. Must be called after all
     * other widgets so the popup draws on top.
     *
     * @param g      render surface
     * @param mouseX current mouse x
     * @param mouseY current mouse y
     * @param delta  frame delta
     */
    public void renderOverlay(NxGraphics g, int mouseX, int mouseY, float delta) {
        if (!open || !visible)
            return;

        int padding = 4;
        int listY = y + height;
        // The panel adds padding above and below the rows: with 3 options and a height of 20 it is
        // 68 px tall, and its rows start at y + 24, y + 44 and y + 64.
        int listH = options.length * height + padding * 2;
        int listBodyY = listY + padding;
        int listBodyH = options.length * height;

        if (mouseX >= x && mouseX < x + width && mouseY >= listBodyY && mouseY < listBodyY + listBodyH) {
            // Integer division turns the pointer offset into a row, for example an offset of 45
            // with a height of 20 gives row 2.
            hoveredOption = (mouseY - listBodyY) / height;
        } else {
            hoveredOption = -1;
        }

        g.roundedPanel(x, listY, width, listH, 6, NxPalette.DROPDOWN_BG, NxPalette.DROPDOWN_BORDER);

        for (int i = 0; i < options.length; i++) {
            int optY = listBodyY + i * height;

            if (i == hoveredOption) {
                g.fillRoundedRect(x + 4, optY, width - 8, height, 4, 0xFF272B36);
            }

            // The selected row is marked twice, by accent text and by a check icon on its right.
            int textColor = (i == selectedIndex) ? 0xFF4F9DFF : 0xFFE8EAED;
            int textY = NxLayout.center(optY, height, g.fontHeight());
            g.text(options[i], x + 8, textY, textColor);

            if (i == selectedIndex) {
                NxIconButton.drawIconPublic(g, NxIconButton.Icon.CHECK, x + width - 14, optY + height / 2, 0xFF4F9DFF);
            }
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!visible || !active || button != 0)
            return false;
        int mx = (int) mouseX;
        int my = (int) mouseY;

        // The list lies below the widget's own bounds, so while open the click is tested against
        // the list rectangle instead of contains.
        if (open) {
            int padding = 4;
            int listY = y + height;
            int listBodyY = listY + padding;
            int listBodyH = options.length * height;

            if (mx >= x && mx < x + width && my >= listBodyY && my < listBodyY + listBodyH) {
                int clicked = (my - listBodyY) / height;
                // The bounds test above already limits clicked to the rows, so this check only
                // repeats that range.
                if (clicked >= 0 && clicked < options.length) {
                    selectedIndex = clicked;
                    open = false;
                    if (onSelect != null)
                        onSelect.onSelect(selectedIndex, options[selectedIndex]);
                    return true;
                }
            }
            // A click in the padding strips, outside the list or on the box itself closes the list
            // without calling onSelect, and is still reported as handled.
            open = false;
            return true;
        } else if (contains(mx, my)) {
            open = true;
            return true;
        }
        return false;
    }

    @Override
    public void mouseReleased(double mouseX, double mouseY, int button) {
        // The dropdown never sets pressed itself; this only clears it.
        pressed = false;
    }
}

// Stand-in for Minecraft's AbstractWidget: a box on a screen that can take focus, clicks, keys and typed text.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * Unlike Minecraft's widget, this stub has no active or visible state and no sound.
 */
public abstract class AbstractWidget {
    protected int x;
    protected int y;
    protected int width;
    protected int height;
    protected final Component message;
    private boolean focused;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public boolean isFocused() {
        return focused;
    }

    public void setFocused(boolean focused) {
        this.focused = focused;
    }

    /**
     * Takes any mouse button and only tests whether the point lies in the box, where Minecraft
     * also checks active, visible and the button before clicking.
     */
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        return event.x() >= x && event.x() < x + width && event.y() >= y && event.y() < y + height;
    }

    public boolean keyPressed(KeyEvent event) {
        return false;
    }

    /** Host side: text typed while this widget has focus. */
    public void insertText(String text) {
    }

    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
    }
}

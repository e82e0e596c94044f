// Stand-in for Minecraft's MultiLineEditBox: a wrapped multi-line text field with a character limit.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

public class MultiLineEditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int characterLimit = Integer.MAX_VALUE;

    private MultiLineEditBox(Font font, int width, int height, Component message) {
        super(0, 0, width, height, message);
        this.font = font;
    }

    public void setCharacterLimit(int limit) {
        this.characterLimit = limit;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value.length() > characterLimit ? value.substring(0, characterLimit) : value;
    }

    @Override
    public void insertText(String text) {
        // Appends at the end of the text, unlike Minecraft, which inserts at the cursor and
        // replaces any selection.
        setValue(value + text);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (event.key() != 259 || value.isEmpty()) return false;
        value = value.substring(0, value.length() - 1);
        return true;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        // Breaks the text into lines of as many characters as fit, showing the first lines that fit.
        int perLine = Math.max(1, width / Font.CHAR_WIDTH);
        String shown = value + (isFocused() ? "_" : "");
        int ly = y;
        for (int i = 0; i < shown.length() && ly + font.lineHeight <= y + height; i += perLine, ly += font.lineHeight) {
            String line = shown.substring(i, Math.min(shown.length(), i + perLine));
            graphics.text(font, Component.literal(line), x, ly, 0xFFE0E0E0, false);
        }
    }

    public static class Builder {
        /**
         * Ignored in this stub, unlike Minecraft's builder, which keeps the flag for the box it
         * builds.
         */
        public Builder setShowBackground(boolean show) {
            return this;
        }

        /**
         * Ignored in this stub as well.
         */
        public Builder setShowDecorations(boolean show) {
            return this;
        }

        public MultiLineEditBox build(Font font, int width, int height, Component message) {
            return new MultiLineEditBox(font, width, height, message);
        }
    }
}

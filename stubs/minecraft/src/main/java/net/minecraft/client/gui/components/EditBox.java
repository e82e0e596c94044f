// Stand-in for Minecraft's EditBox: a one-line text field with a length limit, a hint and a change callback.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

/**
 * Unlike Minecraft's EditBox, this stub keeps no cursor or selection: typed text always goes on
 * the end.
 */
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private boolean bordered = true;
    private Component hint;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) setValue(value);
    }

    public void setBordered(boolean bordered) {
        this.bordered = bordered;
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value.length() > maxLength ? value.substring(0, maxLength) : value;
        if (responder != null) responder.accept(this.value);
    }

    @Override
    public void insertText(String text) {
        setValue(value + text);
    }

    /**
     * Only Backspace is handled, whereas Minecraft's box also moves the cursor, deletes forward
     * and copies or pastes.
     */
    @Override
    public boolean keyPressed(KeyEvent event) {
        // 259 is Backspace.
        if (event.key() != 259 || value.isEmpty()) return false;
        setValue(value.substring(0, value.length() - 1));
        return true;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        int tx = x;
        int ty = y;
        if (bordered) {
            graphics.fill(x - 1, y - 1, x + width + 1, y + height + 1, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
            graphics.fill(x, y, x + width, y + height, 0xFF000000);
            tx += 4;
            ty += (height - 8) / 2;
        }
        if (value.isEmpty() && hint != null && !isFocused()) {
            graphics.text(font, hint, tx, ty, 0xFF707070, false);
            return;
        }
        // Shows the end of a value too long for the box, as the cursor sits there.
        String shown = value + (isFocused() ? "_" : "");
        while (font.width(shown) > width && shown.length() > 1) shown = shown.substring(1);
        graphics.text(font, Component.literal(shown), tx, ty, 0xFFE0E0E0, false);
    }
}

// Stand-in for Minecraft's MutableComponent: literal text, a style and siblings; withStyle changes the receiver.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

public class MutableComponent implements Component {
    private final String text;
    private Style style = Style.EMPTY;
    private final List<Component> siblings = new ArrayList<>();

    MutableComponent(String text) {
        this.text = text;
    }

    /** Stand-in accessor: this component's own literal text, without siblings. */
    public String text() {
        return text;
    }

    public MutableComponent withStyle(ChatFormatting... formats) {
        for (ChatFormatting f : formats) {
            style = style.applyFormat(f);
        }
        return this;
    }

    public MutableComponent withStyle(UnaryOperator<Style> change) {
        style = change.apply(style);
        return this;
    }

    public MutableComponent setStyle(Style style) {
        this.style = style;
        return this;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    @Override
    public String getString() {
        StringBuilder sb = new StringBuilder(text);
        for (Component c : siblings) {
            sb.append(c.getString());
        }
        return sb.toString();
    }

    @Override
    public MutableComponent copy() {
        MutableComponent c = new MutableComponent(text).setStyle(style);
        c.siblings.addAll(siblings);
        return c;
    }

    @Override
    public Style getStyle() {
        return style;
    }

    @Override
    public List<Component> getSiblings() {
        return siblings;
    }

    @Override
    public String toString() {
        return getString();
    }
}

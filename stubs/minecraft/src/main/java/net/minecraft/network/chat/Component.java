// Stand-in for Minecraft's Component: a chat text with a style and appended siblings.
package net.minecraft.network.chat;

import com.mojang.brigadier.Message;

import java.util.List;

public interface Component extends Message {
    static MutableComponent literal(String text) {
        return new MutableComponent(text);
    }

    @Override
    String getString();

    MutableComponent copy();

    Style getStyle();

    List<Component> getSiblings();
}

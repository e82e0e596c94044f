// Stand-in for Minecraft's FontDescription: names the font a text is drawn with.
package net.minecraft.network.chat;

import net.minecraft.resources.Identifier;

public interface FontDescription {
    record Resource(Identifier id) implements FontDescription {
    }
}

// Stand-in for Minecraft's HoverEvent: the tooltip shown over a chat text.
package net.minecraft.network.chat;

public interface HoverEvent {
    record ShowText(Component value) implements HoverEvent {
    }
}

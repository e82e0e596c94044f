// Stand-in for Minecraft's ClickEvent: what clicking a chat text does.
package net.minecraft.network.chat;

import java.net.URI;

public interface ClickEvent {
    /** Stand-in: the command or address the click leads to, as shown by the console. */
    String target();

    record RunCommand(String command) implements ClickEvent {
        @Override
        public String target() {
            return command;
        }
    }

    record OpenUrl(URI uri) implements ClickEvent {
        @Override
        public String target() {
            return uri.toString();
        }
    }
}

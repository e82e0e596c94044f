// Stand-in for Minecraft's ClientPacketListener: the client's connection; commands go to wherever the host points them.
package net.minecraft.client.multiplayer;

import java.util.function.Consumer;

public class ClientPacketListener {
    private final Consumer<String> commandSink;

    public ClientPacketListener(Consumer<String> commandSink) {
        this.commandSink = commandSink;
    }

    /** Sends a command line without its leading slash, e.g. "nexa confirm". */
    public void sendCommand(String command) {
        commandSink.accept(command);
    }
}

// Stand-in for NeoForge's ServerStoppingEvent: posted on the game bus as the server stops.
package net.neoforged.neoforge.event.server;

import net.neoforged.bus.api.Event;

public class ServerStoppingEvent extends Event {
}

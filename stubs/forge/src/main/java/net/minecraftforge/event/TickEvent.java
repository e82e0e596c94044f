// Stand-in for Forge's TickEvent: only the client tick's Post phase, posted on the game bus at the end of each
// client tick.
package net.minecraftforge.event;

public class TickEvent {
    public static class ClientTickEvent extends TickEvent {
        public static class Post extends ClientTickEvent {
        }
    }
}

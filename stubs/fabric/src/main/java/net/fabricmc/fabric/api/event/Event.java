// Stand-in for Fabric API's Event: keeps the listeners of one callback type; the stand-in host calls them in order.
package net.fabricmc.fabric.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Event<T> {
    private final List<T> listeners = new CopyOnWriteArrayList<>();

    public void register(T listener) {
        listeners.add(listener);
    }

    /** Host side: the listeners to call when the event happens. */
    public List<T> listeners() {
        return listeners;
    }
}

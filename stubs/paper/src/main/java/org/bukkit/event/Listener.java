// Stand-in for Bukkit's Listener: marks classes with @EventHandler methods.
package org.bukkit.event;

public interface Listener {
}

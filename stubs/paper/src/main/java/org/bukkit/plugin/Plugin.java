// Stand-in for Bukkit's Plugin: the type scheduler and event calls take.
package org.bukkit.plugin;

public interface Plugin {
}

// Stand-in for Bukkit's JavaPlugin: the server hands it its server, description and commands.
package org.bukkit.plugin.java;

import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {
    private Server server;
    private PluginDescriptionFile description;
    private Map<String, PluginCommand> commands;

    /** Called by the server before onEnable (Bukkit does this in its class loader). */
    public final void init(Server server, PluginDescriptionFile description, Map<String, PluginCommand> commands) {
        this.server = server;
        this.description = description;
        this.commands = commands;
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public Server getServer() {
        return server;
    }

    public Logger getLogger() {
        return Logger.getLogger(description.getName());
    }

    public PluginDescriptionFile getDescription() {
        return description;
    }

    /** Null when plugin.yml declares no such command. */
    public PluginCommand getCommand(String name) {
        // Exact-case map lookup; Bukkit lowercases the name and also finds aliases.
        return commands.get(name);
    }
}

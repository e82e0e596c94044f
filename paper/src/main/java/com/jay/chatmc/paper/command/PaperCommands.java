/*
 * Attaches the plugin's two commands to their handlers at startup. Each command must be declared
 * in plugin.yml, or registration stops with a NullPointerException naming the missing one. A
 * single executor object serves as both command handler and tab completer.
 */
package com.jay.chatmc.paper.command;

import com.jay.chatmc.common.core.NexaService;
import com.jay.chatmc.paper.NexaPaperPlugin;

import java.util.Objects;

import org.bukkit.command.PluginCommand;

public final class PaperCommands {

    private PaperCommands() {
    }

    public static void register(NexaPaperPlugin plugin, NexaService service) {
        PluginCommand nexa = Objects.requireNonNull(plugin.getCommand("nexa"), "Command 'nexa' not defined in plugin.yml");
        PaperNexaCommand nexaExecutor = new PaperNexaCommand(plugin, service);
        nexa.setExecutor(nexaExecutor);
        nexa.setTabCompleter(nexaExecutor);

        PluginCommand config = Objects.requireNonNull(plugin.getCommand("nex-config"), "Command 'nex-config' not defined in plugin.yml");
        PaperConfigCommand configExecutor = new PaperConfigCommand(plugin, service);
        config.setExecutor(configExecutor);
        config.setTabCompleter(configExecutor);
    }
}

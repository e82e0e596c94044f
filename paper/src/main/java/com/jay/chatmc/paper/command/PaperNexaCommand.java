package com.jay.chatmc.paper.command;

import com.jay.chatmc.common.core.NexaService;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Handles /nexa for players only: "confirm" and "cancel" answer the pending action (the [Yes] and
 * [No] buttons run exactly these), any other text is sent to Nexa as a chat message.
 */
public class PaperNexaCommand implements CommandExecutor, TabCompleter {
    private final JavaPlugin plugin;
    private final NexaService service;

    public PaperNexaCommand(final JavaPlugin plugin, final NexaService service) {
        this.plugin = plugin;
        this.service = service;
    }

    @Override
    public boolean onCommand(final CommandSender sender, final Command command, final String label, final String[] args) {
        // Console and command blocks get an error here; every path returns true, so Bukkit never
        // prints the plugin.yml usage text.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(Component.text("Only players can use this command.", NamedTextColor.RED));
            return true;
        }
        if (args.length == 0) {
            sender.sendMessage(Component.text("Usage: /nexa <message|confirm|cancel>", NamedTextColor.RED));
            return true;
        }
        final PaperCommandContext ctx = new PaperCommandContext(plugin, sender, player);
        final String first = args[0].toLowerCase(Locale.ROOT);
        // Only a lone confirm or cancel is a control word; "cancel the rain" is a chat message.
        if (args.length == 1 && (first.equals("confirm") || first.equals("cancel"))) {
            service.handleControlCommand(ctx, first.equals("confirm"));
            return true;
        }
        // The words are rejoined with single spaces, so "confirm now" arrives here as a chat
        // message rather than as a control word.
        service.submitChat(ctx, String.join(" ", args));
        return true;
    }

    /**
     * Suggests the two control words for the first argument; an empty list elsewhere keeps Bukkit
     * from offering player names inside a message.
     */
    @Override
    public List<String> onTabComplete(final CommandSender sender, final Command command, final String alias, final String[] args) {
        if (args.length == 1) {
            // Matching ignores case, so "Con" suggests confirm, and an empty first argument
            // suggests both words.
            return Stream.of("confirm", "cancel")
                    .filter(s -> s.startsWith(args[0].toLowerCase(Locale.ROOT)))
                    .collect(Collectors.toList());
        }
        return Collections.emptyList();
    }
}

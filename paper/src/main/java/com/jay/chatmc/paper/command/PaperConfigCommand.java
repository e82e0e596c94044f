/*
 * Turns /nex-config input from players into calls on the shared NexaService and supplies tab
 * completions for the same words. onCommand turns away non-player senders and lowercases the first
 * word. It builds a fresh PaperCommandContext for the call and hands the raw argument array to one
 * handler per subcommand. Each handler checks its own argument count, lowercases the second word
 * and, where needed, the sender's permissions before calling the service. Errors and usage hints
 * go back to the sender in red, and onCommand returns true on every path, so Bukkit never adds its
 * own usage text.
 */
package com.jay.chatmc.paper.command;

import com.jay.chatmc.common.core.NexaService;
import com.jay.chatmc.common.model.AgentMode;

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

public class PaperConfigCommand implements CommandExecutor, TabCompleter {
    /**
     * Used only to build each PaperCommandContext; the class keeps no state between commands.
     */
    private final JavaPlugin plugin;
    private final NexaService service;

    public PaperConfigCommand(final JavaPlugin plugin, final NexaService service) {
        this.plugin = plugin;
        this.service = service;
    }

    @Override
    public boolean onCommand(final CommandSender sender, final Command command, final String label, final String[] args) {
        // The pattern binds the cast Player for the context, so consoles and command blocks stop
        // here before any argument is read.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(Component.text("Only players can use this command.", NamedTextColor.RED));
            return true;
        }
        if (args.length == 0) {
            sender.sendMessage(Component.text("Usage: /nex-config <clearchat|feedback|mode|limits|custom|automessages>", NamedTextColor.RED));
            return true;
        }
        // Locale.ROOT keeps lowercasing independent of the server's default locale, so "CLEARCHAT"
        // and "ClearChat" reach the same case label.
        final String sub = args[0].toLowerCase(Locale.ROOT);
        // A new context is made per command, holding the plugin, the sender and that same sender
        // as a Player; clearchat passes it straight to the service with no further arguments.
        final PaperCommandContext ctx = new PaperCommandContext(plugin, sender, player);
        switch (sub) {
            case "clearchat" -> service.clearChatHistory(ctx);
            case "feedback" -> handleFeedback(sender, ctx, args);
            case "mode" -> handleMode(sender, ctx, args);
            case "limits" -> handleLimits(sender, ctx, args);
            case "custom" -> handleCustom(sender, ctx, args);
            case "automessages" -> handleAutoMessages(sender, ctx, args);
            default -> sender.sendMessage(Component.text("Unknown subcommand.", NamedTextColor.RED));
        }
        return true;
    }

    private void handleFeedback(final CommandSender sender, final PaperCommandContext ctx, final String[] args) {
        if (args.length < 2) {
            sender.sendMessage(Component.text("Usage: /nex-config feedback <message>", NamedTextColor.RED));
            return;
        }
        // For "/nex-config feedback too slow today" the args are feedback, too, slow, today;
        // skipping the subcommand and joining with single spaces yields "too slow today".
        final String message = Stream.of(args).skip(1).collect(Collectors.joining(" "));
        service.handleFeedback(ctx, message);
    }

    private void handleMode(final CommandSender sender, final PaperCommandContext ctx, final String[] args) {
        if (args.length < 2) {
            sender.sendMessage(Component.text("Usage: /nex-config mode <ask|autonomous|show>", NamedTextColor.RED));
            return;
        }
        final String action = args[1].toLowerCase(Locale.ROOT);
        // "show" goes straight to the service; only ask and autonomous reach parseAgentMode.
        switch (action) {
            case "show" -> service.showAgentMode(ctx);
            case "ask", "autonomous" -> {
                final AgentMode mode = parseAgentMode(sender, action);
                // A null mode means parseAgentMode has already told the sender, so nothing is set.
                if (mode != null) service.setPlayerAgentMode(ctx, mode);
            }
            default -> sender.sendMessage(Component.text("Unknown mode action. Use ask, autonomous, or show.", NamedTextColor.RED));
        }
    }

    private void handleLimits(final CommandSender sender, final PaperCommandContext ctx, final String[] args) {
        if (args.length < 2) {
            sender.sendMessage(Component.text("Usage: /nex-config limits <status|maxrequests|cooldown>", NamedTextColor.RED));
            return;
        }
        final String action = args[1].toLowerCase(Locale.ROOT);
        switch (action) {
            case "status" -> service.showAgentLimits(ctx);
            case "maxrequests" -> {
                // Changing guardrails needs the nexa.admin permission itself; operator status is
                // not checked in this branch, unlike the custom subcommand.
                if (!sender.hasPermission("nexa.admin")) {
                    sender.sendMessage(Component.text("You need nexa.admin to change guardrails.", NamedTextColor.RED));
                    return;
                }
                if (args.length < 3) {
                    sender.sendMessage(Component.text("Usage: /nex-config limits maxrequests <1-15>", NamedTextColor.RED));
                    return;
                }
                // Only parsing happens here: zero or a negative number goes to the service as is,
                // while text that is not a whole number or lies outside int range, such as
                // 99999999999, lands in the catch.
                try {
                    final int value = Integer.parseInt(args[2]);
                    service.updateMaxRequests(ctx, value);
                } catch (NumberFormatException ex) {
                    sender.sendMessage(Component.text("Expected a number.", NamedTextColor.RED));
                }
            }
            // Follows the same permission, argument-count and parse steps as maxrequests, with the
            // value passed as seconds.
            case "cooldown" -> {
                if (!sender.hasPermission("nexa.admin")) {
                    sender.sendMessage(Component.text("You need nexa.admin to change guardrails.", NamedTextColor.RED));
                    return;
                }
                if (args.length < 3) {
                    sender.sendMessage(Component.text("Usage: /nex-config limits cooldown <seconds>", NamedTextColor.RED));
                    return;
                }
                try {
                    final int seconds = Integer.parseInt(args[2]);
                    service.updateGlobalCooldown(ctx, seconds);
                } catch (NumberFormatException ex) {
                    sender.sendMessage(Component.text("Expected a number.", NamedTextColor.RED));
                }
            }
            default -> sender.sendMessage(Component.text("Unknown limits action.", NamedTextColor.RED));
        }
    }

    /**
     * Tells the sender and returns null when AgentMode.parse does not recognise the text, so
     * callers need only a null check.
     */
    private AgentMode parseAgentMode(final CommandSender sender, final String value) {
        AgentMode mode = AgentMode.parse(value);
        if (mode == null) {
            sender.sendMessage(Component.text("Unknown mode: " + value, NamedTextColor.RED));
        }
        return mode;
    }

    private void handleCustom(final CommandSender sender, final PaperCommandContext ctx, final String[] args) {
        if (args.length < 2) {
            sender.sendMessage(Component.text("Usage: /nex-config custom <name|prompt|reset|show>", NamedTextColor.RED));
            return;
        }
        String action = args[1].toLowerCase(Locale.ROOT);
        
        // This check sits after the argument-count check but before the switch, so a sender
        // without nexa.admin or operator status still sees the usage line for a bare "custom" but
        // is refused every action, show included.
        boolean hasPermission = sender.hasPermission("nexa.admin") || sender.isOp();
        if (!hasPermission) {
            sender.sendMessage(Component.text("Only operators can change custom AI settings on servers.", NamedTextColor.RED));
            return;
        }
        
        switch (action) {
            case "name" -> {
                if (args.length < 3) {
                    sender.sendMessage(Component.text("Usage: /nex-config custom name <name>", NamedTextColor.RED));
                    return;
                }
                // Everything after "name" is joined with single spaces, so "/nex-config custom
                // name Helper Bot" sets "Helper Bot"; prompt builds its text the same way.
                String name = Stream.of(args).skip(2).collect(Collectors.joining(" "));
                service.setCustomAiName(ctx, name);
            }
            case "prompt" -> {
                if (args.length < 3) {
                    sender.sendMessage(Component.text("Usage: /nex-config custom prompt <prompt>", NamedTextColor.RED));
                    return;
                }
                String prompt = Stream.of(args).skip(2).collect(Collectors.joining(" "));
                service.setCustomPersonalityPrompt(ctx, prompt);
            }
            case "reset" -> service.resetCustomSettings(ctx);
            case "show" -> service.showCustomSettings(ctx);
            default -> sender.sendMessage(Component.text("Unknown custom action. Use name, prompt, reset, or show.", NamedTextColor.RED));
        }
    }

    /**
     * Handles auto messages command
     */
    private void handleAutoMessages(final CommandSender sender, final PaperCommandContext ctx, final String[] args) {
        if (args.length < 2) {
            sender.sendMessage(Component.text("Usage: /nex-config automessages <enable|disable|status>", NamedTextColor.RED));
            return;
        }
        String action = args[1].toLowerCase(Locale.ROOT);
        // Enable and disable share one service call that differs only in the boolean, and this
        // handler makes no permission check of its own.
        switch (action) {
            case "enable" -> service.setAutoMessagesEnabled(ctx, true);
            case "disable" -> service.setAutoMessagesEnabled(ctx, false);
            case "status" -> service.showAutoMessagesStatus(ctx);
            default -> sender.sendMessage(Component.text("Unknown automessages action. Use enable, disable, or status.", NamedTextColor.RED));
        }
    }

    @Override
    public List<String> onTabComplete(final CommandSender sender, final Command command, final String alias, final String[] args) {
        // The typed word is lowercased before the prefix match, so "LI" and "li" both offer only
        // "limits".
        if (args.length == 1) {
            return Stream.of("clearchat", "feedback", "mode", "limits", "custom", "automessages")
                    .filter(s -> s.startsWith(args[0].toLowerCase(Locale.ROOT)))
                    .collect(Collectors.toList());
        }
        // The first word is compared case-insensitively to pick the second-level list, so "MODE a"
        // offers ask and autonomous.
        if (args.length == 2 && "mode".equalsIgnoreCase(args[0])) {
            return Stream.of("ask", "autonomous", "show")
                    .filter(s -> s.startsWith(args[1].toLowerCase(Locale.ROOT)))
                    .collect(Collectors.toList());
        }
        if (args.length == 2 && "limits".equalsIgnoreCase(args[0])) {
            return Stream.of("status", "maxrequests", "cooldown")
                    .filter(s -> s.startsWith(args[1].toLowerCase(Locale.ROOT)))
                    .collect(Collectors.toList());
        }
        if (args.length == 2 && "custom".equalsIgnoreCase(args[0])) {
            return Stream.of("name", "prompt", "reset", "show")
                    .filter(s -> s.startsWith(args[1].toLowerCase(Locale.ROOT)))
                    .collect(Collectors.toList());
        }
        if (args.length == 2 && "automessages".equalsIgnoreCase(args[0])) {
            return Stream.of("enable", "disable", "status")
                    .filter(s -> s.startsWith(args[1].toLowerCase(Locale.ROOT)))
                    .collect(Collectors.toList());
        }
        // Third and later words, and second words under clearchat or feedback, get an empty list
        // rather than null, so Bukkit offers nothing instead of falling back to player names.
        return Collections.emptyList();
    }
}

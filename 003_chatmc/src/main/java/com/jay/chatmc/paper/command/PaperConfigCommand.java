/*
 * Handles the /nex-config command for players. The first argument picks one of four subcommands,
 * each parsed here and then handed to NexaService with a PaperCommandContext built from the
 * plugin, sender and player. Argument errors are reported to the sender in red and never reach the
 * service. Tab completion offers the fixed subcommand names and, for mode and limits, their
 * second-level actions.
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

    private final JavaPlugin plugin;
    private final NexaService service;

    public PaperConfigCommand(JavaPlugin plugin, NexaService service) {
        this.plugin = plugin;
        this.service = service;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Only players get a context, and every other sender falls through to the rejection below.
        // Each path returns true, so Bukkit never prints its own usage text and all feedback comes
        // from the messages here.
        if (sender instanceof Player player) {
            if (args.length == 0) {
                sender.sendMessage(Component.text("Usage: /nex-config <clearchat|feedback|mode|limits>", NamedTextColor.RED));
                return true;
            }

            // Lowercasing with Locale.ROOT makes matching case-insensitive whatever the server's
            // default locale, so "ClearChat" selects clearchat.
            String sub = args[0].toLowerCase(Locale.ROOT);
            PaperCommandContext context = new PaperCommandContext(plugin, sender, player);
            switch (sub) {
                case "clearchat" -> service.clearChatHistory(context);
                case "feedback" -> handleFeedback(sender, context, args);
                case "mode" -> handleMode(sender, context, args);
                case "limits" -> handleLimits(sender, context, args);
                default -> sender.sendMessage(Component.text("Unknown subcommand.", NamedTextColor.RED));
            }
            return true;
        }

        sender.sendMessage(Component.text("Only players can use this command.", NamedTextColor.RED));
        return true;
    }

    private void handleFeedback(CommandSender sender, PaperCommandContext context, String[] args) {
        if (args.length < 2) {
            sender.sendMessage(Component.text("Usage: /nex-config feedback <message>", NamedTextColor.RED));
            return;
        }
        // Rejoins every word after the subcommand with single spaces, so /nex-config feedback
        // great plugin sends "great plugin".
        String message = Stream.of(args)
                .skip(1)
                .collect(Collectors.joining(" "));
        service.handleFeedback(context, message);
    }

    private void handleMode(CommandSender sender, PaperCommandContext context, String[] args) {
        if (args.length < 2) {
            sender.sendMessage(Component.text("Usage: /nex-config mode <ask|autonomous|show>", NamedTextColor.RED));
            return;
        }
        String action = args[1].toLowerCase(Locale.ROOT);
        // show only reports the current mode, while ask and autonomous are mapped to an AgentMode
        // and stored for this player.
        switch (action) {
            case "show" -> service.showAgentMode(context);
            case "ask", "autonomous" -> {
                // A null result means the parser has already told the sender, so nothing more is
                // sent.
                AgentMode mode = parseAgentMode(sender, action);
                if (mode != null) {
                    service.setPlayerAgentMode(context, mode);
                }
            }
            default -> sender.sendMessage(Component.text("Unknown mode action. Use ask, autonomous, or show.", NamedTextColor.RED));
        }
    }

    private void handleLimits(CommandSender sender, PaperCommandContext context, String[] args) {
        if (args.length < 2) {
            sender.sendMessage(Component.text("Usage: /nex-config limits <status|maxrequests|cooldown>", NamedTextColor.RED));
            return;
        }

        String action = args[1].toLowerCase(Locale.ROOT);
        switch (action) {
            case "status" -> service.showAgentLimits(context);
            case "maxrequests" -> {
                // Changing guardrails needs nexa.admin. The permission is checked before the
                // argument count, so a non-admin who leaves out the value still gets the
                // permission message.
                if (!sender.hasPermission("nexa.admin")) {
                    sender.sendMessage(Component.text("You need nexa.admin to change guardrails.", NamedTextColor.RED));
                    return;
                }
                if (args.length < 3) {
                    sender.sendMessage(Component.text("Usage: /nex-config limits maxrequests <1-15>", NamedTextColor.RED));
                    return;
                }
                try {
                    // Non-numeric text or a value outside int range, such as "abc" or
                    // "99999999999", throws NumberFormatException and gets "Expected a number.".
                    // No range check is made here, so the parsed value goes to the service as is.
                    int value = Integer.parseInt(args[2]);
                    service.updateMaxRequests(context, value);
                } catch (NumberFormatException ex) {
                    sender.sendMessage(Component.text("Expected a number.", NamedTextColor.RED));
                }
            }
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
                    // Parsed the same way as maxrequests, and passed on as seconds without bounds
                    // checking here.
                    int seconds = Integer.parseInt(args[2]);
                    service.updateGlobalCooldown(context, seconds);
                } catch (NumberFormatException ex) {
                    sender.sendMessage(Component.text("Expected a number.", NamedTextColor.RED));
                }
            }
            default -> sender.sendMessage(Component.text("Unknown limits action.", NamedTextColor.RED));
        }
    }

    /**
     * Maps a mode word to an AgentMode and accepts several spellings for each mode. Any other word
     * returns null after telling the sender, so callers only need a null check.
     */
    private AgentMode parseAgentMode(CommandSender sender, String value) {
        AgentMode mode = switch (value.toLowerCase(Locale.ROOT)) {
            case "ask", "ask-before-act", "askbeforeact" -> AgentMode.ASK_BEFORE_ACT;
            case "auto", "autonomous" -> AgentMode.AUTONOMOUS;
            default -> null;
        };

        if (mode == null) {
            sender.sendMessage(Component.text("Unknown mode: " + value, NamedTextColor.RED));
        }
        return mode;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Only the word being typed is completed. In the first position the four subcommands are
        // filtered by the lowercased prefix, so "Mo" becomes "mo" and yields [mode], and an empty
        // prefix matches all four.
        if (args.length == 1) {
            return Stream.of("clearchat", "feedback", "mode", "limits")
                    .filter(s -> s.startsWith(args[0].toLowerCase(Locale.ROOT)))
                    .collect(Collectors.toList());
        }
        // The second position is completed only under mode or limits, with the first word matched
        // case-insensitively.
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
        // Every other position, including the maxrequests and cooldown values, gets no
        // suggestions.
        return Collections.emptyList();
    }
}

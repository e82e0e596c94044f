/*
 * Reacts to player join, quit and death, tying each player's session to NexaService and to
 * per-world data files. A join clears chat history, sets up the auto-message schedule, starts an
 * asynchronous update check, queues a greeting and starts a per-player repeating task kept in a
 * static map. A quit clears the history again and cancels that task, so the two handlers must stay
 * paired. Every read or write of world data loads WorldLocationData fresh from the player's
 * current world folder, changes it and saves it straight away.
 */
package com.jay.chatmc.paper.event;

import com.google.gson.JsonObject;
import com.jay.chatmc.common.ai.AiClient;
import com.jay.chatmc.common.core.NexaService;
import com.jay.chatmc.common.data.WorldLocationData;
import com.jay.chatmc.common.model.BlockPosition;
import com.jay.chatmc.paper.command.PaperCommandContext;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Instant;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Player lifecycle listener that clears chat history, sends greetings and minute-checked auto
 * messages, records death positions and shows update notices once per day per player.
 */
public final class PaperPlayerEvents implements Listener {

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day, which fits in an int before widening to long.
     */
    private static final long ANNOUNCEMENT_INTERVAL_MILLIS = 24 * 60 * 60 * 1000;
    /**
     * Static, so it is shared beyond a single listener instance; keyed by player UUID so the quit
     * handler can find and cancel the repeating task started at join.
     */
    private static final ConcurrentHashMap<UUID, BukkitTask> PERIODIC_TASKS = new ConcurrentHashMap<>();
    private final JavaPlugin plugin;
    private final NexaService service;
    private final AiClient aiClient;

    /**
     * Private, so instances come only from register, which also hooks them into the plugin
     * manager.
     */
    private PaperPlayerEvents(final JavaPlugin plugin, final NexaService service, final AiClient aiClient) {
        this.plugin = plugin;
        this.service = service;
        this.aiClient = aiClient;
    }

    public static void register(final JavaPlugin plugin, final NexaService service, final AiClient aiClient) {
        plugin.getServer().getPluginManager().registerEvents(new PaperPlayerEvents(plugin, service, aiClient), plugin);
    }

    @EventHandler
    public void onPlayerJoin(final PlayerJoinEvent event) {
        Player player = event.getPlayer();
        service.clearChatHistory(player.getUniqueId());
        // The HTTP request runs off the main thread, so the join event is not held while the
        // check runs.
        checkForVersionAnnouncement(player);

        service.initializeAutoMessageSchedule(player.getUniqueId());
        // The greeting runs on the main thread about five seconds after join at the normal 20
        // ticks per second.
        Bukkit.getScheduler().runTaskLater(plugin, () -> sendGreeting(player), 100L);
        schedulePeriodicMessage(player);
    }

    @EventHandler
    public void onPlayerQuit(final PlayerQuitEvent event) {
        UUID playerId = event.getPlayer().getUniqueId();
        service.clearChatHistory(playerId);
        BukkitTask task = PERIODIC_TASKS.remove(playerId);
        if (task != null) {
            task.cancel();
        }
    }

    @EventHandler
    public void onPlayerDeath(final PlayerDeathEvent event) {
        Player player = event.getEntity();
        // The data comes from the folder of the world the player died in, and put replaces any
        // earlier death position for the same player.
        WorldLocationData data = WorldLocationData.load(player.getWorld().getWorldFolder().toPath());
        UUID uuid = player.getUniqueId();
        // getBlockX/Y/Z floor the exact location to whole block coordinates, so x = -3.4 is stored
        // as -4.
        data.deathLocations().put(uuid, new BlockPosition(
            player.getLocation().getBlockX(),
            player.getLocation().getBlockY(),
            player.getLocation().getBlockZ()
        ));
        data.save();
    }

    private void sendGreeting(final Player player) {
        // A player who quits within the 100-tick delay leaves this task pending, so an offline
        // player is skipped here.
        if (!player.isOnline()) return;
        
        // Check if auto messages are enabled
        WorldLocationData data = WorldLocationData.load(player.getWorld().getWorldFolder().toPath());
        if (!data.isAutoMessagesEnabled()) return;
        
        var ctx = new PaperCommandContext(plugin, player, player);
        service.sendAutoMessage(ctx, service.generateGreetingPrompt(player.getName()));
    }

    private void schedulePeriodicMessage(final Player player) {
        UUID playerId = player.getUniqueId();
        long oneMinuteTicks = 1200L;

        // Runs on the main thread, first after one minute and then once a minute until quit
        // cancels it.
        BukkitTask task = Bukkit.getScheduler().runTaskTimer(plugin, () -> sendPeriodicMessageIfDue(playerId), oneMinuteTicks, oneMinuteTicks);
        PERIODIC_TASKS.put(playerId, task);
    }

    private void sendPeriodicMessageIfDue(final UUID playerId) {
        // The task captures only the UUID and resolves the player on each run, so a null result
        // means the player is no longer on the server.
        Player player = Bukkit.getPlayer(playerId);
        if (player == null || !player.isOnline()) return;
        
        // Check if auto messages are enabled
        WorldLocationData data = WorldLocationData.load(player.getWorld().getWorldFolder().toPath());
        if (!data.isAutoMessagesEnabled()) return;
        // The world's auto-message flag is checked first, so consumeInactivityAutoMessageDue is
        // only reached when that world allows auto messages.
        if (!service.consumeInactivityAutoMessageDue(playerId)) return;

        var ctx = new PaperCommandContext(plugin, player, player);
        service.sendAutoMessage(ctx, service.generatePeriodicPrompt(player.getName()));
    }

    private void checkForVersionAnnouncement(final Player player) {
        WorldLocationData data = WorldLocationData.load(player.getWorld().getWorldFolder().toPath());
        long now = Instant.now().toEpochMilli();
        Long lastAnnouncement = data.lastAnnouncementTimes().get(player.getUniqueId());

        // A last announcement at 10,000 ms and a join at 50,000,000 ms give a gap of 49,990,000,
        // under one day, so no request is made; a player with no recorded time is always checked.
        if (lastAnnouncement != null && (now - lastAnnouncement) < ANNOUNCEMENT_INTERVAL_MILLIS) {
            return; // Not time yet
        }

        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
        try {
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(AiClient.proxyBase() + "/version"))
                    .GET()
                    .build();
            HttpResponse<String> response = aiClient.httpClient().send(request, HttpResponse.BodyHandlers.ofString());
            // A non-200 reply, a missing field or a network error ends the check silently, through
            // this return or the catch below, and no timestamp is written.
            if (response.statusCode() != 200) return;

            JsonObject json = aiClient.gson().fromJson(response.body(), JsonObject.class);
            String serverVersion = json.get("latestVersion").getAsString();
            String currentVersion = plugin.getDescription().getVersion();

            if (isServerVersionHigher(serverVersion, currentVersion)) {
                Component message = Component.text("[Nexa] New version available: " + serverVersion + "! ", NamedTextColor.GOLD)
                        .append(Component.text("[Click to update]", NamedTextColor.BLUE, TextDecoration.UNDERLINED)
                                .clickEvent(ClickEvent.openUrl("https://downloads.example/plugin"))
                                .hoverEvent(HoverEvent.showText(Component.text("Go to download page", NamedTextColor.YELLOW))));
                // Sending and saving go back to the main thread; the stored time is the one taken
                // at join, written only when a newer version was shown, so up-to-date players are
                // checked again on every join.
                Bukkit.getScheduler().runTask(plugin, () -> {
                    player.sendMessage(message);

                    // Update last announcement time in the data as it is now, not as it was at join
                    WorldLocationData current = WorldLocationData.load(player.getWorld().getWorldFolder().toPath());
                    current.lastAnnouncementTimes().put(player.getUniqueId(), now);
                    current.save();
                });
            }
        } catch (Exception ignored) {
        }
        });
    }

    /**
     * Server "1.10" against current "1.9.3" compares 1 with 1, then 10 with 9, and returns true,
     * where plain string order would rank "1.9" higher; a missing part counts as 0, so "1.2"
     * equals "1.2.0".
     */
    private boolean isServerVersionHigher(final String serverVersion, final String currentVersion) {
        try {
            String[] serverParts = serverVersion.split("\\.");
            String[] currentParts = currentVersion.split("\\.");
            int length = Math.max(serverParts.length, currentParts.length);
            for (int i = 0; i < length; i++) {
                int server = i < serverParts.length ? Integer.parseInt(serverParts[i]) : 0;
                int current = i < currentParts.length ? Integer.parseInt(currentParts[i]) : 0;
                if (server > current) return true;
                if (server < current) return false;
            }
            return false; // Equal, not higher
        } catch (NumberFormatException e) {
            return !serverVersion.equals(currentVersion); // Fallback: treat as higher if different
        }
    }

}

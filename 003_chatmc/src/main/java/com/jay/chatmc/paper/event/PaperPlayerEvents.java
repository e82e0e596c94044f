/*
 * Reacts to player lifecycle events: join and quit clear the player's chat history in NexaService,
 * and death records the block position in the per-world WorldLocationData file. Join also runs a
 * version check at most once per 24 hours per player. The check fetches JSON through the
 * AiClient's HTTP client and compares its latestVersion with the plugin's own version. When the
 * fetched one is newer, it sends a clickable notice and stores the announcement time in the same
 * world data. Instances are created only through register, which binds one listener to the plugin.
 */
package com.jay.chatmc.paper.event;

import com.google.gson.JsonObject;
import com.jay.chatmc.common.ai.AiClient;
import com.jay.chatmc.common.core.NexaService;
import com.jay.chatmc.common.data.WorldLocationData;
import com.jay.chatmc.common.model.BlockPosition;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Instant;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

public final class PaperPlayerEvents implements Listener {

    private final JavaPlugin plugin;
    private final NexaService service;
    private final AiClient aiClient;

    private PaperPlayerEvents(JavaPlugin plugin, NexaService service, AiClient aiClient) {
        this.plugin = plugin;
        this.service = service;
        this.aiClient = aiClient;
    }

    public static void register(JavaPlugin plugin, NexaService service, AiClient aiClient) {
        plugin.getServer().getPluginManager().registerEvents(new PaperPlayerEvents(plugin, service, aiClient), plugin);
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // History is cleared on join as well as on quit, so each session starts with empty
        // history.
        service.clearChatHistory(player.getUniqueId());
        checkForVersionAnnouncement(player);
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        service.clearChatHistory(event.getPlayer().getUniqueId());
    }

    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent event) {
        Player player = event.getEntity();
        // The data is loaded from the dying player's world folder on every death, so each world
        // keeps its own records. A new death replaces the player's previously stored position, and
        // the file is saved right away.
        WorldLocationData data = WorldLocationData.load(player.getWorld().getWorldFolder().toPath());
        UUID uuid = player.getUniqueId();
        data.deathLocations().put(uuid, new BlockPosition(
                player.getLocation().getBlockX(),
                player.getLocation().getBlockY(),
                player.getLocation().getBlockZ()));
        data.save();
    }

    private void checkForVersionAnnouncement(Player player) {
        WorldLocationData data = WorldLocationData.load(player.getWorld().getWorldFolder().toPath());
        long now = Instant.now().toEpochMilli();

        // The throttle window is 24*60*60*1000 = 86,400,000 ms. A player with no stored time, or
        // whose last notice is older than that, goes on to the request.
        Long last = data.lastAnnouncementTimes().get(player.getUniqueId());
        if (last != null && now - last < 24 * 60 * 60 * 1000) {
            return;
        }

        try {
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create("https://version-proxy.example/version"))
                    .GET()
                    .build();

            // The send is asynchronous and its response is handled back on the main thread, so a
            // slow endpoint does not delay the join handler.
            aiClient.httpClient().sendAsync(request, HttpResponse.BodyHandlers.ofString())
                    .thenAccept(response -> plugin.getServer().getScheduler().runTask(plugin, () -> {
                        try {
                            // A non-200 reply is dropped silently and no time is recorded.
                            if (response.statusCode() != 200) {
                                return;
                            }

                            JsonObject json = aiClient.gson().fromJson(response.body(), JsonObject.class);
                            String latest = json.get("latestVersion").getAsString();
                            String current = plugin.getDescription().getVersion();

                            // The time is stored only when a notice is shown, so while the plugin
                            // is current the request repeats on every join.
                            if (isServerVersionHigher(latest, current)) {
                                Component message = Component.text("[Nexa] New version available: " + latest + "! ", NamedTextColor.GOLD)
                                        .append(Component.text("[Click to update]", NamedTextColor.BLUE, TextDecoration.UNDERLINED)
                                                .clickEvent(ClickEvent.openUrl("https://modrinth.com/mod/chatmc"))
                                                .hoverEvent(HoverEvent.showText(Component.text("Go to download page", NamedTextColor.YELLOW))));
                                player.sendMessage(message);
                                // The world data is loaded again instead of reusing the copy read
                                // before the request, so the save starts from what is stored now.
                                WorldLocationData current = WorldLocationData.load(player.getWorld().getWorldFolder().toPath());
                                current.lastAnnouncementTimes().put(player.getUniqueId(), now);
                                current.save();
                            }
                        } catch (Exception ignored) {
                            // failures of the version check are ignored
                        }
                    }));
        } catch (Exception ignored) {
            // failures of the version check are ignored
        }
    }

    /**
     * Compares dot-separated numeric parts from left to right and pads the shorter version with
     * zeros. "1.2.10" against "1.2.9" is higher at the third part, while "1.2" against "1.2.0" is
     * equal and gives false.
     */
    private boolean isServerVersionHigher(String serverVersion, String currentVersion) {
        try {
            String[] serverParts = serverVersion.split("\\.");
            String[] currentParts = currentVersion.split("\\.");
            int length = Math.max(serverParts.length, currentParts.length);
            for (int i = 0; i < length; i++) {
                int server = i < serverParts.length ? Integer.parseInt(serverParts[i]) : 0;
                int current = i < currentParts.length ? Integer.parseInt(currentParts[i]) : 0;
                if (server > current) {
                    return true;
                }
                if (server < current) {
                    return false;
                }
            }
            return false;
        } catch (NumberFormatException ex) {
            // If any part is not a plain integer, such as "1.3-beta", any difference between the
            // two strings counts as higher.
            return !serverVersion.equals(currentVersion);
        }
    }
}

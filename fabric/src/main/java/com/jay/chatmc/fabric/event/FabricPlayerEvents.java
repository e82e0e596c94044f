/*
 * Hooks player join, disconnect and death events to drive per-player AI auto-messages, update
 * notices and death-location saving. On join it clears chat history, starts an asynchronous
 * version check, resets the auto-message schedule, queues a greeting after five seconds and starts
 * a repeating per-minute task that is tracked in PERIODIC_TASKS by player UUID. On disconnect it
 * clears the history again and cancels that task. Timers fire on one daemon thread, but every game
 * action is handed back to the server thread through server.execute. Persistent settings and
 * records (auto-message toggle, death locations, announcement times) are read from
 * WorldLocationData at the world root each time they are needed.
 */
package com.jay.chatmc.fabric.event;

import com.google.gson.JsonObject;
import com.jay.chatmc.common.ai.AiClient;
import com.jay.chatmc.common.core.NexaService;
import com.jay.chatmc.common.data.WorldLocationData;
import com.jay.chatmc.common.model.BlockPosition;
import com.jay.chatmc.fabric.NexaFabricMod;
import com.jay.chatmc.fabric.command.FabricCommandContext;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Instant;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

public final class FabricPlayerEvents {
    /**
     * One daemon thread that only times the work, so pending timers never keep the JVM alive at
     * shutdown; the actual sending is posted to the server thread.
     */
    private static final ScheduledExecutorService SCHEDULER =
            Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "Nexa-AutoMessage");
                t.setDaemon(true);
                return t;
            });

    /**
     * Holds each online player's repeating minute task so the disconnect handler can cancel it; a
     * put for the same UUID replaces the previous entry.
     */
    private static final ConcurrentHashMap<UUID, ScheduledFuture<?>> PERIODIC_TASKS = new ConcurrentHashMap<>();

    private FabricPlayerEvents() {
    }

    public static void register(final NexaService service, final AiClient aiClient) {
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            final ServerPlayer player = handler.player;

            // History is cleared on both join and disconnect, so every session starts with an
            // empty chat context.
            service.clearChatHistory(player.getUUID());
            // Runs on the join callback; the HTTP call is asynchronous, so a slow response does not
            // delay the rest of join handling.
            checkForVersionAnnouncement(aiClient, player);
            // Runs before the greeting and the periodic task are scheduled, so the schedule is set
            // up before the first minute tick asks whether a message is due.
            service.initializeAutoMessageSchedule(player.getUUID());

            // After a five-second delay the greeting is posted to the server thread, because it
            // reads world data and messages the player.
            SCHEDULER.schedule(() -> {
                server.execute(() -> sendGreeting(service, player));
            }, 5, TimeUnit.SECONDS);

            schedulePeriodicMessage(service, player, server);
        });

        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            final UUID playerId = handler.player.getUUID();
            service.clearChatHistory(playerId);
            // cancel(false) lets a tick that is already running finish; that tick only posts work
            // to the server thread anyway.
            final ScheduledFuture<?> task = PERIODIC_TASKS.remove(playerId);
            if (task != null) {
                task.cancel(false);
            }
        });

        ServerLivingEntityEvents.AFTER_DEATH.register((entity, damageSource) -> {
            // Only player deaths are recorded; other living entities are ignored.
            if (entity instanceof ServerPlayer player) {
                storeDeathLocation(player);
            }
        });
    }

    private static void sendGreeting(final NexaService service, final ServerPlayer player) {
        // The toggle is read from disk when the greeting fires, so a change made after the player
        // joined still takes effect.
        final WorldLocationData data = WorldLocationData.load(player.level().getServer().getWorldPath(LevelResource.ROOT));
        if (!data.isAutoMessagesEnabled()) {
            return;
        }
        final FabricCommandContext context = new FabricCommandContext(player.createCommandSourceStack(), player);
        service.sendAutoMessage(context, service.generateGreetingPrompt(player.getName().getString()));
    }

    private static void schedulePeriodicMessage(final NexaService service,
                                                final ServerPlayer player,
                                                final MinecraftServer server) {
        final UUID playerId = player.getUUID();
        // The first run comes one minute after join and then every minute after that; each tick
        // only posts the check, and sendPeriodicMessageIfDue makes the decision.
        final ScheduledFuture<?> task = SCHEDULER.scheduleAtFixedRate(() -> {
            server.execute(() -> sendPeriodicMessageIfDue(service, playerId, server));
        }, 1, 1, TimeUnit.MINUTES);
        PERIODIC_TASKS.put(playerId, task);
    }

    private static void sendPeriodicMessageIfDue(final NexaService service,
                                                 final UUID playerId,
                                                 final MinecraftServer server) {
        // The player is looked up by UUID on each tick instead of using a captured object, so
        // after the player leaves the lookup gives null and the tick does nothing.
        final ServerPlayer player = server.getPlayerList().getPlayer(playerId);
        if (player == null) {
            return;
        }

        final WorldLocationData data = WorldLocationData.load(server.getWorldPath(LevelResource.ROOT));
        if (!data.isAutoMessagesEnabled()) {
            return;
        }

        // Asked only after the player and toggle checks pass, so the service is consulted only
        // when a message could actually be sent.
        if (!service.consumeInactivityAutoMessageDue(playerId)) {
            return;
        }

        final FabricCommandContext context = new FabricCommandContext(player.createCommandSourceStack(), player);
        service.sendAutoMessage(context, service.generatePeriodicPrompt(player.getName().getString()));
    }

    private static void storeDeathLocation(final ServerPlayer player) {
        final ServerLevel world = player.level();
        final WorldLocationData data = WorldLocationData.load(world.getServer().getWorldPath(LevelResource.ROOT));
        final UUID uuid = player.getUUID();
        // Overwrites any earlier entry, so only the latest death position per player is kept; it
        // is stored as block coordinates and saved at once.
        data.deathLocations().put(
                uuid,
                new BlockPosition(
                        player.blockPosition().getX(),
                        player.blockPosition().getY(),
                        player.blockPosition().getZ()
                )
        );
        data.save();
    }

    private static void checkForVersionAnnouncement(final AiClient aiClient, final ServerPlayer player) {
        final ServerLevel world = player.level();
        final WorldLocationData data = WorldLocationData.load(world.getServer().getWorldPath(LevelResource.ROOT));
        final long now = Instant.now().toEpochMilli();
        // A missing entry means the player was never notified; for example, a notice sent 23 hours
        // ago gives 82,800,000 ms, which is below 86,400,000, so the check is skipped.
        final Long last = data.lastAnnouncementTimes().get(player.getUUID());

        // Announce at most once per day per player
        if (last != null && now - last < 86_400_000L) {
            return;
        }

        try {
            final HttpRequest req = HttpRequest.newBuilder()
                    .uri(URI.create(AiClient.proxyBase() + "/version"))
                    .GET()
                    .build();

            final MinecraftServer server = world.getServer();
            // The response is handled on the HTTP client's thread, and nothing here touches the
            // game until server.execute; a non-200 status is dropped without any message.
            aiClient.httpClient().sendAsync(req, HttpResponse.BodyHandlers.ofString()).thenAccept(resp -> {
                if (resp.statusCode() != 200) {
                    return;
                }

                final JsonObject json = aiClient.gson().fromJson(resp.body(), JsonObject.class);
                final String latest = json.get("latestVersion").getAsString();

                if (isServerVersionHigher(latest, NexaFabricMod.getModVersion())) {
                    final Component message = Component.literal("[Nexa] ").withStyle(ChatFormatting.GOLD)
                            .append(Component.literal("New version available: " + latest + "! ").withStyle(ChatFormatting.YELLOW))
                            .append(Component.literal("[Click to update]").withStyle(style -> style
                                    .withColor(ChatFormatting.BLUE)
                                    .withUnderlined(true)
                                    .withClickEvent(new ClickEvent.OpenUrl(URI.create("https://downloads.example/mod-page")))
                                    .withHoverEvent(new HoverEvent.ShowText(Component.literal("Go to download page")))));

                    // The timestamp is saved only when a notice is actually sent, so a player who
                    // is already up to date is checked again at every join; the data is reloaded
                    // because the copy read before the request may be stale by now.
                    server.execute(() -> {
                        player.sendSystemMessage(message);
                        final WorldLocationData fresh = WorldLocationData.load(server.getWorldPath(LevelResource.ROOT));
                        fresh.lastAnnouncementTimes().put(player.getUUID(), now);
                        fresh.save();
                    });
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Compares dot-separated numeric parts from left to right and treats missing parts as zero.
     * For example, "1.2.10" against "1.2.9" gives 10 > 9, which is true, and "1.2" against "1.2.0"
     * is equal, which is false. If any part is not a number, the result falls back to whether the
     * two strings differ.
     */
    private static boolean isServerVersionHigher(String serverVersion, String currentVersion) {
        try {
            final String[] serverParts = serverVersion.split("\\.");
            final String[] currentParts = currentVersion.split("\\.");
            final int length = Math.max(serverParts.length, currentParts.length);

            for (int i = 0; i < length; i++) {
                final int server = i < serverParts.length ? Integer.parseInt(serverParts[i]) : 0;
                final int current = i < currentParts.length ? Integer.parseInt(currentParts[i]) : 0;
                if (server > current) return true;
                if (server < current) return false;
            }
            return false;
        } catch (NumberFormatException e) {
            return !serverVersion.equals(currentVersion);
        }
    }
}

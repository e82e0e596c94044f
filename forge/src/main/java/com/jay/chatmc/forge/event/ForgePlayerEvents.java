/*
 * Hooks server-side player login, logout and death events to drive automatic chat messages, a
 * daily update notice and death-location storage. Login clears the player's chat history, may
 * check for a newer mod version, sets up the auto-message schedule, queues a greeting five seconds
 * later and starts a per-player task that repeats each minute. Timed work runs on one shared
 * background thread, but each job hands its game-state work back to the server thread through
 * `server.execute`. `PERIODIC_TASKS` links each logged-in player's UUID to their repeating task,
 * so logout can cancel it. `register` must fill the service holder before any event arrives.
 */
package com.jay.chatmc.forge.event;

import com.google.gson.JsonObject;
import com.jay.chatmc.common.ai.AiClient;
import com.jay.chatmc.common.core.NexaService;
import com.jay.chatmc.common.data.WorldLocationData;
import com.jay.chatmc.common.model.BlockPosition;
import com.jay.chatmc.forge.NexaForgeMod;
import com.jay.chatmc.forge.command.ForgeCommandContext;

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

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.Style;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.listener.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "nexa")
public final class ForgePlayerEvents {
    /**
     * One daemon thread carries every delayed greeting and per-minute tick, so it does not keep
     * the JVM running at shutdown.
     */
    private static final ScheduledExecutorService SCHEDULER =
            Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "Nexa-AutoMessage-Forge");
                t.setDaemon(true);
                return t;
            });
    /**
     * Concurrent because entries are added and removed on server event threads while scheduled
     * tasks run on the scheduler thread.
     */
    private static final ConcurrentHashMap<UUID, ScheduledFuture<?>> PERIODIC_TASKS =
            new ConcurrentHashMap<>();

    private ForgePlayerEvents() {}

    /**
     * Every handler below reads these holder fields, so this has to run before the first login,
     * logout or death event.
     */
    public static void register(NexaService service, AiClient aiClient) {
        NexaServiceHolder.service = service;
        NexaServiceHolder.aiClient = aiClient;
    }

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            NexaServiceHolder.service.clearChatHistory(player.getUUID());
            checkForVersionAnnouncement(NexaServiceHolder.aiClient, player);
            NexaServiceHolder.service.initializeAutoMessageSchedule(player.getUUID());

            MinecraftServer server = player.level().getServer();
            // The five-second wait happens on the scheduler thread, then `sendGreeting` runs on
            // the server thread, where touching the player is allowed.
            SCHEDULER.schedule(() -> {
                server.execute(() -> sendGreeting(player));
            }, 5, TimeUnit.SECONDS);

            schedulePeriodicMessage(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            UUID playerId = player.getUUID();
            NexaServiceHolder.service.clearChatHistory(playerId);
            // Remove and cancel together so a later login starts with no stale task;
            // `cancel(false)` lets a run already under way finish but stops later runs.
            ScheduledFuture<?> task = PERIODIC_TASKS.remove(playerId);
            if (task != null) {
                task.cancel(false);
            }
        }
    }

    @SubscribeEvent
    public static void onPlayerDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            storeDeathLocation(player);
        }
    }

    private static void sendGreeting(ServerPlayer player) {
        // The player may have left or died during the five-second delay, so the greeting is
        // dropped then.
        if (player.isRemoved() || !player.isAlive()) {
            return;
        }
        ServerLevel world = player.level();
        // World data is loaded from the save root each time, so a change to the auto-message
        // setting applies to the next greeting without a restart.
        WorldLocationData data = WorldLocationData.load(world.getServer().getWorldPath(LevelResource.ROOT));
        if (!data.isAutoMessagesEnabled()) {
            return;
        }
        ForgeCommandContext context = new ForgeCommandContext(player.createCommandSourceStack(), player);
        NexaServiceHolder.service.sendAutoMessage(context, NexaServiceHolder.service.generateGreetingPrompt(player.getName().getString()));
    }

    private static void schedulePeriodicMessage(ServerPlayer player) {
        UUID playerId = player.getUUID();
        MinecraftServer server = player.level().getServer();

        // The first tick comes one minute after login and then one minute apart; the tick itself
        // only forwards work to the server thread.
        ScheduledFuture<?> task = SCHEDULER.scheduleAtFixedRate(() -> {
            if (server != null) {
                server.execute(() -> sendPeriodicMessageIfDue(playerId, server));
            }
        }, 1, 1, TimeUnit.MINUTES);

        PERIODIC_TASKS.put(playerId, task);
    }

    private static void sendPeriodicMessageIfDue(UUID playerId, MinecraftServer server) {
        // The task holds only the UUID and looks the player up each tick, so once the player is
        // gone this returns null and the tick does nothing.
        ServerPlayer player = server.getPlayerList().getPlayer(playerId);
        if (player == null || player.isRemoved()) {
            return;
        }

        ServerLevel world = player.level();
        WorldLocationData data = WorldLocationData.load(world.getServer().getWorldPath(LevelResource.ROOT));
        if (!data.isAutoMessagesEnabled()) {
            return;
        }

        // Whether a message is due is decided inside the service; when it returns false, this tick
        // sends nothing.
        if (!NexaServiceHolder.service.consumeInactivityAutoMessageDue(playerId)) {
            return;
        }

        ForgeCommandContext context = new ForgeCommandContext(player.createCommandSourceStack(), player);
        NexaServiceHolder.service.sendAutoMessage(context, NexaServiceHolder.service.generatePeriodicPrompt(player.getName().getString()));
    }

    private static void storeDeathLocation(ServerPlayer player) {
        ServerLevel world = player.level();
        WorldLocationData data = WorldLocationData.load(world.getServer().getWorldPath(LevelResource.ROOT));
        UUID uuid = player.getUUID();

        // The position is keyed by the player's UUID and saved at once, so a crash after death
        // still keeps it.
        data.deathLocations().put(uuid, new BlockPosition(player.blockPosition().getX(), player.blockPosition().getY(), player.blockPosition().getZ()));
        data.save();
    }

    private static void checkForVersionAnnouncement(AiClient aiClient, ServerPlayer player) {
        ServerLevel world = player.level();
        WorldLocationData data = WorldLocationData.load(world.getServer().getWorldPath(LevelResource.ROOT));
        long now = Instant.now().toEpochMilli();
        Long last = data.lastAnnouncementTimes().get(player.getUUID());
        // The window is 24 × 60 × 60 × 1000 = 86,400,000 ms. A notice sent 10 hours ago skips the
        // check; one sent 25 hours ago, or none recorded, lets it run. The time is written only
        // when a notice is shown.
        if (last != null && now - last < 24 * 60 * 60 * 1000L) {
            return;
        }

        try {
            HttpRequest req = HttpRequest.newBuilder()
                    .uri(URI.create(AiClient.proxyBase() + "/version"))
                    .GET().build();
            // Sent asynchronously so a slow endpoint does not hold up the server thread; the
            // response is handled back on the server thread.
            MinecraftServer server = world.getServer();
            aiClient.httpClient().sendAsync(req, HttpResponse.BodyHandlers.ofString())
                    .thenAccept(resp -> server.execute(() -> {
            try {
            // A non-200 reply writes no timestamp, so the check is tried again at the next login.
            if (resp.statusCode() != 200) {
                return;
            }
            JsonObject json = aiClient.gson().fromJson(resp.body(), JsonObject.class);
            String latest = json.get("latestVersion").getAsString();

            // The notice is shown only when the remote version is strictly higher. An equal or
            // lower version writes no timestamp, so the check repeats at every login.
            if (isServerVersionHigher(latest, NexaForgeMod.getModVersion())) {
                Style updateStyle = Style.EMPTY
                        .withColor(ChatFormatting.BLUE)
                        .withUnderlined(true)
                        .withClickEvent(new ClickEvent.OpenUrl(URI.create("https://mod-downloads.example/update")))
                        .withHoverEvent(new HoverEvent.ShowText(Component.literal("Go to download page")));

                Component message = Component.literal("[Nexa] ").withStyle(ChatFormatting.GOLD)
                        .append(Component.literal("New version available: " + latest + "! ")
                                .withStyle(ChatFormatting.YELLOW))
                        .append(Component.literal("[Click to update]").setStyle(updateStyle));

                player.sendSystemMessage(message);

                // The time goes into the data as it is now, not the copy loaded at login.
                WorldLocationData current = WorldLocationData.load(server.getWorldPath(LevelResource.ROOT));
                current.lastAnnouncementTimes().put(player.getUUID(), now);
                current.save();
            }
            } catch (Exception e) {
            }
            }));
        } catch (Exception e) {
        }
    }

    /**
     * Compares dot-separated numeric parts from left to right. For "1.10" against "1.9", part 0 is
     * equal and then 10 > 9 gives true. Missing parts count as 0, so "1.2" against "1.2.0" is
     * equal and gives false.
     */
    private static boolean isServerVersionHigher(String serverVersion, String currentVersion) {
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
        } catch (NumberFormatException e) {
            // If any part is not a number, such as "1.2-beta", the only test left is whether the
            // two strings differ.
            return !serverVersion.equals(currentVersion);
        }
    }

    /**
     * Static slots that `register` fills, read by the static event handlers.
     */
    private static class NexaServiceHolder {
        static NexaService service;
        static AiClient aiClient;
    }
}

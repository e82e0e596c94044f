/*
 * Hooks NeoForge server events for players. On login it clears the player's chat history, starts
 * an asynchronous version check, starts the service's auto-message schedule, queues a greeting for
 * five seconds later and arms a check that repeats each minute; logout and server stop cancel
 * those repeating checks. One single-thread daemon scheduler only does the timing: each timed job
 * hands its work to the server thread through server.execute, where world data is loaded, player
 * state is read and messages are sent. The handlers dereference the service holder without null
 * checks, so register must run before any player logs in. A death stores the player's block
 * position in the per-world location data.
 */
package com.jay.chatmc.neoforge.event;

import com.google.gson.JsonObject;
import com.jay.chatmc.common.ai.AiClient;
import com.jay.chatmc.common.core.NexaService;
import com.jay.chatmc.common.core.PlatformCommandContext;
import com.jay.chatmc.common.data.WorldLocationData;
import com.jay.chatmc.common.model.BlockPosition;
import com.jay.chatmc.neoforge.NexaNeoForgeMod;
import com.jay.chatmc.neoforge.command.NeoForgeCommandContext;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Instant;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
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
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

/**
 * NeoForge-specific player event handler.
 * Uses {@link NexaService} for greeting/periodic messages and death/version logic.
 */
@EventBusSubscriber(modid = "nexa")
public final class NeoForgePlayerEvents {

    /**
     * Only static members, so no instances are made.
     */
    private NeoForgePlayerEvents() {}

    /**
     * Volatile because onServerStopping replaces the executor, and later logins on other threads
     * must see the new one rather than the shut-down one.
     */
    private static volatile ScheduledExecutorService scheduler = createScheduler();

    private static ScheduledExecutorService createScheduler() {
        // A daemon thread, so pending timers never keep the JVM alive at exit.
        return Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "Nexa-AutoMessage-NeoForge");
            t.setDaemon(true);
            return t;
        });
    }
    /**
     * Keyed by player UUID so that logout can cancel exactly that player's repeating check.
     */
    private static final ConcurrentHashMap<UUID, ScheduledFuture<?>> PERIODIC_TASKS = new ConcurrentHashMap<>();

    /**
     * Filled by register. Both fields stay null until register runs.
     */
    private static class NexaServiceHolder {
        static NexaService service;
        static AiClient aiClient;
    }

    /**
     * Wires up the shared services used by the event handlers.
     */
    public static void register(NexaService service, AiClient aiClient) {
        NexaServiceHolder.service = service;
        NexaServiceHolder.aiClient = aiClient;
    }

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Clearing first makes each session start with an empty conversation, even if logout
            // cleanup was missed.
            NexaServiceHolder.service.clearChatHistory(player.getUUID());
            checkForVersionAnnouncement(NexaServiceHolder.aiClient, player);
            NexaServiceHolder.service.initializeAutoMessageSchedule(player.getUUID());

            // The five-second delay runs on the scheduler thread, but sendGreeting reads world and
            // player state, so the actual work is posted back to the server thread.
            MinecraftServer server = player.level().getServer();
            scheduler.schedule(() -> {
                server.execute(() -> sendGreeting(player));
            }, 5, TimeUnit.SECONDS);

            // The first check fires one minute after login and then every minute.
            schedulePeriodicMessage(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            UUID playerId = player.getUUID();
            NexaServiceHolder.service.clearChatHistory(playerId);
            // The retry store is keyed by the UUID's string form, not the UUID itself.
            PlatformCommandContext.RETRY_ATTEMPTS_STORE.remove(playerId.toString());
            ScheduledFuture<?> task = PERIODIC_TASKS.remove(playerId);
            // cancel(false) does not interrupt a run in progress; a run only posts work to the
            // server, so letting it finish is harmless.
            if (task != null) task.cancel(false);
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        for (ScheduledFuture<?> task : PERIODIC_TASKS.values()) {
            if (task != null) task.cancel(false);
        }
        PERIODIC_TASKS.clear();
        scheduler.shutdown();
        // A shut-down executor rejects new tasks, so a fresh one is needed for an integrated
        // server that starts again later in the same game.
        scheduler = createScheduler();
        // An integrated server stops with each world while the game, and this service, go on.
        if (!event.getServer().isDedicatedServer()) return;
        // The service's own shutdown is preferred; the AI client is shut down directly only when
        // no service was ever registered.
        if (NexaServiceHolder.service != null) {
            NexaServiceHolder.service.shutdown();
        } else if (NexaServiceHolder.aiClient != null) {
            NexaServiceHolder.aiClient.shutdown();
        }
    }

    @SubscribeEvent
    public static void onPlayerDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            storeDeathLocation(player);
        }
    }

    private static void sendGreeting(ServerPlayer player) {
        // The player may have left or died during the five-second wait.
        if (player.isRemoved() || !player.isAlive()) return;

        ServerLevel world = player.level();
        // Loaded fresh from the world root each time, so the auto-message toggle reflects the
        // currently saved setting.
        WorldLocationData data = WorldLocationData.load(world.getServer().getWorldPath(LevelResource.ROOT));

        if (!data.isAutoMessagesEnabled()) return;

        NeoForgeCommandContext ctx = new NeoForgeCommandContext(player.createCommandSourceStack(), player);
        NexaServiceHolder.service.sendAutoMessage(ctx, NexaServiceHolder.service.generateGreetingPrompt(player.getName().getString()));
    }

    private static void schedulePeriodicMessage(ServerPlayer player) {
        UUID playerId = player.getUUID();
        MinecraftServer server = player.level().getServer();

        ScheduledFuture<?> task = scheduler.scheduleAtFixedRate(() -> {
            if (server != null) {
                server.execute(() -> sendPeriodicMessageIfDue(playerId, server));
            }
        }, 1, 1, TimeUnit.MINUTES);

        PERIODIC_TASKS.put(playerId, task);
    }

    private static void sendPeriodicMessageIfDue(UUID playerId, MinecraftServer server) {
        // Looks the player up by UUID rather than keeping the entity, so a respawned entity is
        // found and a logged-out player yields null.
        ServerPlayer player = server.getPlayerList().getPlayer(playerId);
        if (player == null || player.isRemoved()) return;

        ServerLevel world = player.level();
        WorldLocationData data = WorldLocationData.load(world.getServer().getWorldPath(LevelResource.ROOT));

        if (!data.isAutoMessagesEnabled()) return;
        // The minute tick only polls. The service decides whether a message is due for this
        // player, so a tick may send nothing.
        if (!NexaServiceHolder.service.consumeInactivityAutoMessageDue(playerId)) return;

        NeoForgeCommandContext ctx = new NeoForgeCommandContext(player.createCommandSourceStack(), player);
        NexaServiceHolder.service.sendAutoMessage(ctx, NexaServiceHolder.service.generatePeriodicPrompt(player.getName().getString()));
    }

    private static void storeDeathLocation(ServerPlayer player) {
        ServerLevel world = player.level();
        WorldLocationData data = WorldLocationData.load(world.getServer().getWorldPath(LevelResource.ROOT));
        UUID uuid = player.getUUID();

        // put replaces any earlier entry, so only the latest death position is kept for each
        // player, and it is saved right away.
        data.deathLocations().put(uuid, new BlockPosition(
                player.blockPosition().getX(),
                player.blockPosition().getY(),
                player.blockPosition().getZ()));
        data.save();
    }

    private static void checkForVersionAnnouncement(AiClient aiClient, ServerPlayer player) {
        // Runs on the AI client's executor so that the HTTP round trip never blocks the server
        // thread.
        CompletableFuture.runAsync(() -> {
            try {
                ServerLevel world = player.level();
                MinecraftServer server = world.getServer();
                WorldLocationData data = WorldLocationData.load(world.getServer().getWorldPath(LevelResource.ROOT));

                long now = Instant.now().toEpochMilli();
                Long last = data.lastAnnouncementTimes().get(player.getUUID());

                // A window of 24 × 60 × 60 × 1000 = 86,400,000 ms. For example, a player announced
                // 23 hours ago is skipped, while one announced 25 hours ago is checked again.
                if (last != null && (now - last < 24L * 60 * 60 * 1000)) return;

                HttpRequest req = HttpRequest.newBuilder()
                        .uri(URI.create(AiClient.proxyBase() + "/version"))
                        .timeout(AiClient.VERSION_CHECK_TIMEOUT)
                        .GET()
                        .build();

                HttpResponse<String> resp = aiClient.httpClient().send(req, HttpResponse.BodyHandlers.ofString());

                // A non-200 reply ends quietly; a missing field, bad JSON or network error is
                // swallowed by the catch below, so any failure just means no message.
                if (resp.statusCode() != 200) return;

                JsonObject json = aiClient.gson().fromJson(resp.body(), JsonObject.class);
                String latest = json.get("latestVersion").getAsString();

                // Only a strictly newer remote version triggers the notice; an equal or older one
                // does nothing.
                if (isServerVersionHigher(latest, NexaNeoForgeMod.getModVersion())) {
                    Style updateStyle = Style.EMPTY
                            .withColor(ChatFormatting.BLUE)
                            .withUnderlined(true)
                            .withClickEvent(new ClickEvent.OpenUrl(URI.create("https://www.curseforge.com/minecraft/mc-mods/nexa-ai")))
                            .withHoverEvent(new HoverEvent.ShowText(Component.literal("Go to download page")));

                    Component message = Component.literal("[Nexa] ")
                            .withStyle(ChatFormatting.GOLD)
                            .append(Component.literal("New version available: " + latest + "! ")
                                    .withStyle(ChatFormatting.YELLOW))
                            .append(Component.literal("[Click to update]")
                                    .setStyle(updateStyle));

                    if (server != null) {
                        // The notice and the timestamp both happen on the server thread. The time
                        // is recorded only if the player was still present to receive the message,
                        // so a missed notice is tried again at the next login.
                        server.execute(() -> {
                            if (!player.isRemoved() && player.isAlive()) {
                                player.sendSystemMessage(message);
                                // The time goes into the data as it is now, not the copy loaded at login.
                                WorldLocationData current = WorldLocationData.load(server.getWorldPath(LevelResource.ROOT));
                                current.lastAnnouncementTimes().put(player.getUUID(), now);
                                current.save();
                            }
                        });
                    }
                }
            } catch (Exception ignored) {}
        }, aiClient.executor());
    }

    /**
     * Compares dot-separated numeric parts left to right, treating missing parts as 0. For
     * example, "1.10" against "1.9" gives 10 > 9 and returns true, while "1.2" against "1.2.0"
     * compares equal and returns false. If any part is not a number, such as "1.2-beta", it falls
     * back to plain inequality, so any differing string counts as higher.
     */
    private static boolean isServerVersionHigher(String serverVersion, String currentVersion) {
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
        } catch (NumberFormatException e) {
            return !serverVersion.equals(currentVersion);
        }
        return false;
    }
}

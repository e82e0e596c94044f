/*
 * Hooks player join, disconnect and death events to drive AI auto-messages, death-location records
 * and an update notice. On join it clears the player's chat history and starts an asynchronous
 * version check. It then sets up the auto-message schedule, queues a greeting five seconds later,
 * and starts a per-minute task stored in PERIODIC_TASKS under the player's UUID; disconnect
 * removes and cancels that task. Scheduled jobs run on one background thread, but each hands its
 * real work to the server with execute, so players and world data are touched on the server
 * thread.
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
import net.minecraft.class_124;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5218;
import net.minecraft.server.MinecraftServer;

public final class FabricPlayerEvents {
    // Fabric uses single thread scheduler for auto-messages
    private static final ScheduledExecutorService SCHEDULER = 
        Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "Nexa-AutoMessage");
            // Daemon status means this thread does not keep the JVM alive once the server stops.
            t.setDaemon(true);
            return t;
        });
    
    /**
     * Maps each player's UUID to its repeating periodic-message task so the disconnect handler can
     * find and cancel it.
     */
    private static final ConcurrentHashMap<UUID, ScheduledFuture<?>> PERIODIC_TASKS = new ConcurrentHashMap<>();

    private FabricPlayerEvents() {}

    /**
     * Register player join/disconnect/death events for auto-messages and version announcements.
     */
    public static void register(NexaService service, AiClient aiClient) {
        // Player join event
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            // The version check below sends its HTTP request asynchronously, so a slow endpoint
            // does not delay the rest of this join handling.
            class_3222 player = handler.field_14140;
            
            // Clear AI chat history for player
            service.clearChatHistory(player.method_5667());

            // Check for version announcement
            checkForVersionAnnouncement(aiClient, player);
            
            // Initialize auto-message schedule
            service.initializeAutoMessageSchedule(player.method_5667());
            
            // Schedule greeting after delay (5 seconds)
            SCHEDULER.schedule(() -> {
                // The scheduler thread only queues the greeting; sendGreeting itself runs on the
                // server thread.
                server.execute(() -> sendGreeting(service, player));
            }, 5, TimeUnit.SECONDS);
            
            // Schedule periodic check (every minute)
            schedulePeriodicMessage(service, player, server);
        });

        // Player disconnect event
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            UUID playerId = handler.field_14140.method_5667();
            
            // Clear AI chat history for player
            service.clearChatHistory(playerId);
            
            // Cancel periodic task
            ScheduledFuture<?> task = PERIODIC_TASKS.remove(playerId);
            // Null when no periodic task is stored for this UUID.
            if (task != null) {
                // Passing false lets a run already in progress finish rather than interrupting it.
                task.cancel(false);
            }
        });

        // Player death event - store death location
        ServerLivingEntityEvents.AFTER_DEATH.register((entity, damageSource) -> {
            // Only server players are recorded; deaths of other living entities are ignored.
            if (entity instanceof class_3222 player) {
                storeDeathLocation(player);
            }
        });
    }

    private static void sendGreeting(NexaService service, class_3222 player) {
        WorldLocationData data = WorldLocationData.load(player.method_51469().method_8503().method_27050(class_5218.field_24188));
        // Checked when the greeting fires, not at join, so the enabled flag in effect after the
        // five-second delay decides.
        if (!data.isAutoMessagesEnabled()) return;
        
        // Create command context
        FabricCommandContext context = new FabricCommandContext(player.method_64396(), player);
        service.sendAutoMessage(context, service.generateGreetingPrompt(player.method_5477().getString()));
    }

    private static void schedulePeriodicMessage(NexaService service, class_3222 player, MinecraftServer server) {
        UUID playerId = player.method_5667();
        // The first run comes one minute after join, then one every minute. Each run only posts
        // sendPeriodicMessageIfDue to the server thread, where the decision to send is made.
        ScheduledFuture<?> task = SCHEDULER.scheduleAtFixedRate(() -> server.execute(() -> sendPeriodicMessageIfDue(service, playerId, server)), 1, 1, TimeUnit.MINUTES);
        
        PERIODIC_TASKS.put(playerId, task);
    }

    private static void sendPeriodicMessageIfDue(NexaService service, UUID playerId, MinecraftServer server) {
        // Looks the player up by UUID at run time rather than holding the join-time object, and
        // stops if they are no longer on the player list.
        class_3222 player = server.method_3760().method_14602(playerId);
        if (player == null) return;

        WorldLocationData data = WorldLocationData.load(server.method_27050(class_5218.field_24188));
        if (!data.isAutoMessagesEnabled()) return;
        // Called last, so it is not reached when the player is gone or auto-messages are disabled.
        if (!service.consumeInactivityAutoMessageDue(playerId)) return;

        FabricCommandContext context = new FabricCommandContext(player.method_64396(), player);
        service.sendAutoMessage(context, service.generatePeriodicPrompt(player.method_5477().getString()));
    }

    private static void storeDeathLocation(class_3222 player) {
        class_3218 world = player.method_51469();
        WorldLocationData data = WorldLocationData.load(world.method_8503().method_27050(class_5218.field_24188));
        UUID uuid = player.method_5667();
        // Replaces any earlier entry for this UUID, so only the latest death position is kept, and
        // saves at once.
        data.deathLocations().put(uuid, new BlockPosition(player.method_24515().method_10263(), player.method_24515().method_10264(), player.method_24515().method_10260()));
        data.save();
    }

    private static void checkForVersionAnnouncement(AiClient aiClient, class_3222 player) {
        class_3218 world = player.method_51469();
        WorldLocationData data = WorldLocationData.load(world.method_8503().method_27050(class_5218.field_24188));
        long now = Instant.now().toEpochMilli();

        // Check 24-hour cooldown
        Long last = data.lastAnnouncementTimes().get(player.method_5667());
        // 86400000 ms is 24 × 60 × 60 × 1000, one day, so a player announced to 23 hours ago is
        // skipped. The time is recorded only when a notice is actually shown, so while no newer
        // version exists the request is made on every join.
        if (last != null && (now - last) < 86400000L) return;

        try {
            HttpRequest req = HttpRequest.newBuilder()
                .uri(URI.create("https://updates.example/version"))
                .GET()
                .build();
            // The response callback arrives on the HTTP client's thread and is handed to the
            // server with execute before it touches the player or world data. If the request
            // itself fails, thenAccept is skipped and nothing is shown.
            aiClient.httpClient().sendAsync(req, HttpResponse.BodyHandlers.ofString()).thenAccept(resp -> world.method_8503().execute(() -> {
            // Any failure here, such as a body that is not JSON or has no latestVersion field, is
            // swallowed and no message is shown.
            try {
            if (resp.statusCode() != 200) return;
            
            JsonObject json = aiClient.gson().fromJson(resp.body(), JsonObject.class);
            String latest = json.get("latestVersion").getAsString();
            
            if (isServerVersionHigher(latest, NexaFabricMod.getModVersion())) {
                // Create clickable message with download link
                class_2561 message = class_2561.method_43470("[Nexa] ")
                    .method_27692(class_124.field_1065)
                    .method_10852(class_2561.method_43470("New version available: " + latest + "! ").method_27692(class_124.field_1054))
                    .method_10852(class_2561.method_43470("[Click to update]")
                        .method_27694(style -> style
                            .method_10977(class_124.field_1078)
                            .method_30938(true)
                            .method_10958(new class_2558.class_10608(URI.create("https://www.curseforge.com/minecraft/mc-mods/nexa-ai")))
                            .method_10949(new class_2568.class_10613(class_2561.method_43470("Go to download page")))));
                // Reached only when the remote version is strictly newer than the running mod
                // version.
                player.method_64398(message);
                
                // Loaded again at response time instead of reusing the copy read at join, then
                // stamped with the time the check began.
                WorldLocationData current = WorldLocationData.load(world.method_8503().method_27050(class_5218.field_24188));
                current.lastAnnouncementTimes().put(player.method_5667(), now);
                current.save();
            }
            } catch (Exception ignored) {}
            }));
        } catch (Exception ignored) {}
    }

    /**
     * Compares dot-separated numeric versions part by part, treating missing parts as zero. For
     * example, "1.10.0" against "1.9" gives 1 = 1, then 10 > 9, so true. "1.2" against "1.2.0"
     * compares 1,2,0 with 1,2,0 and returns false.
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
            
            return false;
        } catch (NumberFormatException e) {
            // If any part is not an integer, as in "1.3-beta", any textual difference counts as
            // newer.
            return !serverVersion.equals(currentVersion);
        }
    }
}

/*
 * Wires player join, disconnect and death, plus server start and stop, into the shared service. On
 * join it starts an asynchronous version check limited to once a day per player, schedules a
 * greeting five seconds later and starts a one-minute repeating task for that player. Every
 * scheduled callback hops onto the server thread with server.execute before touching players or
 * world data. The scheduler and the PERIODIC_TASKS map keyed by player UUID are shared: disconnect
 * cancels one player's task, stopping cancels all of them and shuts the scheduler down, and
 * starting builds a new scheduler if the old one was shut down.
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
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.UnaryOperator;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.Style;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

/** Fabric server 端玩家事件 —— 进出服 / 死亡坐标 / 自动消息调度 / 服务器停止。 */
public final class FabricPlayerEvents {

    /**
     * Volatile because SERVER_STARTING may swap in a new executor after a stop, and later JOIN
     * callbacks must see the replacement; a shut-down executor rejects new schedules.
     */
    private static volatile ScheduledExecutorService SCHEDULER = newScheduler();

    private static ScheduledExecutorService newScheduler() {
        return Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "Nexa-AutoMessage");
            // Daemon, so this timer thread never keeps the JVM alive on its own.
            t.setDaemon(true);
            return t;
        });
    }

    /**
     * Holds the repeating future for each online player so disconnect and server stop can cancel
     * it.
     */
    private static final ConcurrentHashMap<UUID, ScheduledFuture<?>> PERIODIC_TASKS = new ConcurrentHashMap<>();

    private FabricPlayerEvents() {}

    public static void register(NexaService service, AiClient aiClient) {
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            ServerPlayer player = handler.player;

            service.onPlayerJoin(new FabricCommandContext(player.createCommandSourceStack(), player));
            // Returns at once; the network call runs on the AI client's executor, not the server
            // thread.
            checkForVersionAnnouncement(aiClient, player, server);

            UUID uuid = player.getUUID();
            service.initializeAutoMessageSchedule(uuid);

            // 5 秒后发送入服问候
            SCHEDULER.schedule(() -> server.execute(() -> sendGreeting(service, player)), 5, TimeUnit.SECONDS);

            // 每分钟检查周期消息
            schedulePeriodicMessage(service, player, server);
        });

        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            UUID uuid = handler.player.getUUID();
            service.persistHistory(server.getWorldPath(LevelResource.ROOT), uuid);

            // Removing before cancelling clears the entry for a later join; cancel(false) lets a
            // tick already running finish instead of interrupting it.
            ScheduledFuture<?> task = PERIODIC_TASKS.remove(uuid);
            if (task != null) task.cancel(false);
        });

        ServerLifecycleEvents.SERVER_STARTING.register(server -> {
            // Needed when an integrated server starts another world after SERVER_STOPPING shut the
            // previous executor down.
            if (SCHEDULER.isShutdown()) SCHEDULER = newScheduler();
        });

        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            PERIODIC_TASKS.values().forEach(t -> { if (t != null) t.cancel(false); });
            PERIODIC_TASKS.clear();
            // Shut down only after every periodic future is cancelled, so no further tick is
            // queued for a stopping server.
            SCHEDULER.shutdown();
            // An integrated server stops with each world while the game, and this service, go on.
            if (!server.isDedicatedServer()) return;
            // The AI client is shut down directly only when there is no service to do it.
            if (service != null) {
                service.shutdown();
            } else if (aiClient != null) {
                aiClient.shutdown();
            }
        });

        ServerLivingEntityEvents.AFTER_DEATH.register((entity, damageSource) -> {
            // Only players get a death record; other living entities are ignored.
            if (entity instanceof ServerPlayer player) {
                storeDeathLocation(player);
            }
        });
    }

    // ======================== 问候消息 ========================

    private static void sendGreeting(NexaService service, ServerPlayer player) {
        // World settings are loaded again at send time, so turning auto messages off during the
        // five-second delay still stops the greeting.
        WorldLocationData data = WorldLocationData.load(player.level().getServer().getWorldPath(LevelResource.ROOT));
        if (!data.isAutoMessagesEnabled()) return;

        FabricCommandContext ctx = new FabricCommandContext(player.createCommandSourceStack(), player);
        service.sendAutoMessage(ctx, service.generateGreetingPrompt(player.getName().getString()));
    }

    // ======================== 周期消息调度 ========================

    private static void schedulePeriodicMessage(NexaService service, ServerPlayer player, MinecraftServer server) {
        UUID uuid = player.getUUID();
        ScheduledFuture<?> task = SCHEDULER.scheduleAtFixedRate(
                () -> server.execute(() -> sendPeriodicMessageIfDue(service, uuid, server)),
                1, 1, TimeUnit.MINUTES
        );
        PERIODIC_TASKS.put(uuid, task);
    }

    /**
     * Runs on the server thread once a minute. The player is looked up by UUID rather than
     * captured, so someone who left between ticks gives null and is skipped.
     */
    private static void sendPeriodicMessageIfDue(NexaService service, UUID playerUuid, MinecraftServer server) {
        ServerPlayer player = server.getPlayerList().getPlayer(playerUuid);
        if (player == null) return;

        WorldLocationData data = WorldLocationData.load(server.getWorldPath(LevelResource.ROOT));
        if (!data.isAutoMessagesEnabled()) return;

        // Checked after the enabled flag, so nothing is consumed while auto messages are off.
        if (!service.consumeInactivityAutoMessageDue(playerUuid)) return;

        FabricCommandContext ctx = new FabricCommandContext(player.createCommandSourceStack(), player);
        service.sendAutoMessage(ctx, service.generatePeriodicPrompt(player.getName().getString()));
    }

    // ======================== 死亡记录 ========================

    private static void storeDeathLocation(ServerPlayer player) {
        // Stores integer block coordinates and no dimension. blockPosition floors, so x = -12.7 is
        // stored as -13. A later death replaces the earlier entry for the same UUID.
        ServerLevel world = player.level();
        WorldLocationData data = WorldLocationData.load(world.getServer().getWorldPath(LevelResource.ROOT));
        UUID uuid = player.getUUID();
        data.deathLocations().put(uuid, new BlockPosition(
                player.blockPosition().getX(),
                player.blockPosition().getY(),
                player.blockPosition().getZ()
        ));
        // Saved at once so the record is written without waiting for a later event.
        data.save();
    }

    // ======================== 版本检查 ========================

    private static void checkForVersionAnnouncement(AiClient aiClient, ServerPlayer player, MinecraftServer server) {
        CompletableFuture.runAsync(() -> {
            try {
                ServerLevel world = player.level();
                WorldLocationData data = WorldLocationData.load(world.getServer().getWorldPath(LevelResource.ROOT));
                long now = Instant.now().toEpochMilli();
                Long last = data.lastAnnouncementTimes().get(player.getUUID());
                // Example: last announced 20 hours ago is under one day, so it returns; 25 hours
                // ago goes on to the request.
                if (last != null && now - last < TimeUnit.DAYS.toMillis(1)) return;

                HttpRequest req = HttpRequest.newBuilder()
                        .uri(URI.create(AiClient.proxyBase() + "/version"))
                        .timeout(AiClient.VERSION_CHECK_TIMEOUT)
                        .GET()
                        .build();
                HttpResponse<String> resp = aiClient.httpClient().send(req, HttpResponse.BodyHandlers.ofString());
                // A non-200 reply, like any exception below (bad JSON, missing latestVersion,
                // timeout), ends the check without recording a time, so the next join tries again.
                if (resp.statusCode() != 200) return;

                var json = aiClient.gson().fromJson(resp.body(), JsonObject.class);
                String latest = json.get("latestVersion").getAsString();

                // Announces only when the remote version is strictly newer than the running mod.
                if (isServerVersionHigher(latest, NexaFabricMod.getModVersion())) {
                    Component base = Component.literal("[Nexa] ").withStyle(ChatFormatting.GOLD)
                            .append(Component.literal("New version available: " + latest + "! ")
                                    .withStyle(ChatFormatting.YELLOW))
                            .append(Component.literal("[Click to update]")
                                    .withStyle((UnaryOperator<Style>) s -> s
                                            .withColor(ChatFormatting.BLUE)
                                            .withUnderlined(true)
                                            .withClickEvent(new ClickEvent.OpenUrl(URI.create("https://www.curseforge.com/minecraft/mc-mods/nexa-ai")))
                                            .withHoverEvent(new HoverEvent.ShowText(Component.literal("Go to download page")))));

                    // Message and timestamp are handled on the server thread. The time saved is
                    // `now`, taken before the request, and only after the message was actually
                    // sent.
                    server.execute(() -> {
                        if (!player.isAlive()) return;
                        player.sendSystemMessage(base);
                        data.lastAnnouncementTimes().put(player.getUUID(), now);
                        data.save();
                    });
                }
            } catch (Exception ignored) {}
        }, aiClient.executor());
    }

    /**
     * Compares dot-separated parts as numbers, padding the shorter one with zeros. "1.10" against
     * "1.9" gives true because 10 > 9; "1.2" against "1.2.0" is equal and gives false. If any part
     * is not a number, as in "1.2-beta", any difference in the strings counts as higher.
     */
    private static boolean isServerVersionHigher(String serverVersion, String currentVersion) {
        try {
            String[] s = serverVersion.split("\\.");
            String[] c = currentVersion.split("\\.");
            int max = Math.max(s.length, c.length);
            for (int i = 0; i < max; i++) {
                int sv = i < s.length ? Integer.parseInt(s[i]) : 0;
                int cv = i < c.length ? Integer.parseInt(c[i]) : 0;
                if (sv > cv) return true;
                if (sv < cv) return false;
            }
            return false;
        } catch (NumberFormatException e) {
            return !serverVersion.equals(currentVersion);
        }
    }
}

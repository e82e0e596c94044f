/*
 * Hooks server connection and death events so that the NexaService chat history for a player is
 * cleared on join and disconnect, the player's position at death is stored in WorldLocationData,
 * and a rate-limited update notice may be sent on join. The death and update paths each load
 * WorldLocationData from the same location, change one UUID-keyed map and save it. The update
 * check fetches a JSON version without blocking, then compares it with the mod version. If the
 * fetched version is newer, it messages the player and records the time.
 */
package com.jay.chatmc.fabric.event;

import com.google.gson.JsonObject;
import com.jay.chatmc.common.ai.AiClient;
import com.jay.chatmc.common.core.NexaService;
import com.jay.chatmc.common.data.WorldLocationData;
import com.jay.chatmc.common.model.BlockPosition;
import com.jay.chatmc.fabric.NexaFabricMod;

import java.time.Instant;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_124;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5218;

public final class FabricPlayerEvents {
    private FabricPlayerEvents() {
    }

    public static void register(NexaService service, AiClient aiClient) {
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            class_3222 player = handler.field_14140;
            // Clearing on both join and disconnect means each session starts with empty history.
            service.clearChatHistory(player.method_5667());
            checkForVersionAnnouncement(aiClient, player);
        });

        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> service.clearChatHistory(handler.field_14140.method_5667()));

        ServerLivingEntityEvents.AFTER_DEATH.register((entity, damageSource) -> {
            // Only player deaths are recorded; other living entities fire the same event and are
            // ignored.
            if (entity instanceof class_3222 player) {
                storeDeathLocation(player);
            }
        });
    }

    /**
     * Replaces any earlier entry for this UUID, so only the latest death position is kept, and
     * saves immediately.
     */
    private static void storeDeathLocation(class_3222 player) {
        class_3218 world = player.method_51469();
        WorldLocationData data = WorldLocationData.load(world.method_8503().method_27050(class_5218.field_24188));
        UUID uuid = player.method_5667();
        data.deathLocations().put(uuid, new BlockPosition(
                player.method_24515().method_10263(),
                player.method_24515().method_10264(),
                player.method_24515().method_10260()
        ));
        data.save();
    }

    private static void checkForVersionAnnouncement(AiClient aiClient, class_3222 player) {
        class_3218 world = player.method_51469();
        WorldLocationData data = WorldLocationData.load(world.method_8503().method_27050(class_5218.field_24188));

        // now is taken before the request and stored later, so the recorded time is when the check
        // began, not when the message arrived.
        long now = Instant.now().toEpochMilli();
        Long last = data.lastAnnouncementTimes().get(player.method_5667());
        // Announce at most once per day per player
        if (last != null && (now - last) < 24 * 60 * 60 * 1000L) {
            // Example: a last announcement 23 hours ago gives 82,800,000 ms, below 86,400,000, so
            // no request is sent.
            return;
        }

        // This catch covers building and starting the request; exceptions inside the callback are
        // caught by the inner block.
        try {
            java.net.http.HttpRequest req = java.net.http.HttpRequest.newBuilder()
                    .uri(java.net.URI.create("https://update-check.example/version"))
                    .GET()
                    .build();
            // Sent asynchronously; the response is handled back on the server thread.
            aiClient.httpClient().sendAsync(req, java.net.http.HttpResponse.BodyHandlers.ofString())
                    .thenAccept(resp -> world.method_8503().execute(() -> {
                        try {
                            // A non-200 reply ends the check without recording a time, so the
                            // player is checked again on the next join.
                            if (resp.statusCode() != 200) return;

                            JsonObject json = aiClient.gson().fromJson(resp.body(), JsonObject.class);
                            // A missing or non-string latestVersion throws into the catch below
                            // and also leaves no timestamp.
                            String latest = json.get("latestVersion").getAsString();
                            if (isServerVersionHigher(latest, NexaFabricMod.getModVersion())) {
                                class_2561 message = class_2561.method_43470("[Nexa] ").method_27692(class_124.field_1065)
                                        .method_10852(class_2561.method_43470("New version available: " + latest + "! ").method_27692(class_124.field_1054))
                                        .method_10852(class_2561.method_43470("[Click to update]")
                                                .method_27694(style -> style
                                                        .method_10977(class_124.field_1078)
                                                        .method_30938(true)
                                                        .method_10958(new class_2558.class_10608(java.net.URI.create("https://downloads.example/mod")))
                                                        .method_10949(new class_2568.class_10613(class_2561.method_43470("Go to download page")))
                                                )
                                        );
                                player.method_64398(message);
                                // Reloads rather than reusing the copy loaded at join time, which
                                // may be stale by the time this callback runs.
                                WorldLocationData current = WorldLocationData.load(world.method_8503().method_27050(class_5218.field_24188));
                                // A time is recorded only after a newer version was shown, so a
                                // player on the current version is checked on every join.
                                current.lastAnnouncementTimes().put(player.method_5667(), now);
                                current.save();
                            }
                        } catch (Exception ignored) {
                            // The update check is best-effort; failures are silently skipped
                        }
                    }));
        } catch (Exception ignored) {
            // The update check is best-effort; failures are silently skipped
        }
    }

    /**
     * Compares dot-separated integer parts left to right, treating missing parts as 0: "1.2.10"
     * beats "1.2.9" at the third part, while "1.2" against "1.2.0" is equal and returns false.
     */
    private static boolean isServerVersionHigher(String serverVersion, String currentVersion) {
        try {
            String[] serverParts = serverVersion.split("\\.");
            String[] currentParts = currentVersion.split("\\.");

            int maxLength = Math.max(serverParts.length, currentParts.length);

            for (int i = 0; i < maxLength; i++) {
                int serverPart = i < serverParts.length ? Integer.parseInt(serverParts[i]) : 0;
                int currentPart = i < currentParts.length ? Integer.parseInt(currentParts[i]) : 0;

                if (serverPart > currentPart) {
                    return true;
                } else if (serverPart < currentPart) {
                    return false;
                }
            }

            return false;
        } catch (NumberFormatException e) {
            // If any part is not an integer, as in "1.2-beta", any difference between the strings
            // counts as newer, even when the fetched version is older.
            return !serverVersion.equals(currentVersion);
        }
    }
}

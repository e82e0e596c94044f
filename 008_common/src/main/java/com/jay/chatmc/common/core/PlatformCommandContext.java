package com.jay.chatmc.common.core;

import com.jay.chatmc.common.data.WorldLocationData;
import com.jay.chatmc.common.model.ActionPreview;
import com.jay.chatmc.common.model.BlockPosition;
import com.jay.chatmc.common.model.EntitySnapshot;
import com.jay.chatmc.common.model.HistoryLine;
import com.jay.chatmc.common.model.MessageType;
import com.jay.chatmc.common.model.NexaPlayerContext;
import com.jay.chatmc.common.model.WeatherType;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

/**
 * Bridges each platform's entry points to the shared core so the core can
 * run without depending on loader-specific types directly.
 *
 * Methods here are the surface the core uses: chat I/O, command dispatch,
 * location storage and async result delivery.
 */
public interface PlatformCommandContext {

    /** Player identity for the calling player. */
    NexaPlayerContext playerContext();

    /**
     * Per-world persisted data: saved locations, death spots, agent mode and
     * limits, AI customization and the server id.
     */
    WorldLocationData worldData();

    /**
     * Stable world identifier. Default reads from
     * {@link WorldLocationData#serverId()}, or empty when no world data is available.
     */
    default String serverId() {
        WorldLocationData data = worldData();
        // A null worldData() yields an empty string rather than null, so callers can compare or
        // concatenate without a null check.
        return data != null ? data.serverId() : "";
    }

    /**
     * Permission check using the `nexa.*` node convention. The default
     * implementation maps `nexa.admin` to {@link #hasCommandPrivileges()} and
     * allows every other node; loaders with a proper permission system
     * override this directly.
     */
    default boolean hasPermission(String node) {
        // Only the exact node "nexa.admin" is gated; any other node, including null or a
        // misspelled admin node, is granted by this default.
        if ("nexa.admin".equals(node)) return hasCommandPrivileges();
        return true;
    }

    /** Privileged admin check. */
    boolean hasCommandPrivileges();

    /** Send an inline chat reply to the calling player. */
    void sendMessage(MessageType type, String message);

    /**
     * Push a conversation history to the client. Sends
     * {@link MessageType#HISTORY_CLEAR} first, then one packet per non-empty
     * line, where the {@link MessageType} is derived from
     * {@link HistoryLine#kind()}. A null list only clears the client history.
     */
    default void pushHistoryToClient(List<HistoryLine> lines) {
        // The clear goes out even for a null or empty list, so the client never keeps lines from a
        // previous conversation.
        sendPacketOnly(MessageType.HISTORY_CLEAR, "");
        if (lines == null) {
            return;
        }
        for (HistoryLine line : lines) {
            // Null entries and lines with null text are skipped silently; empty-string text is
            // still sent.
            if (line != null && line.text() != null) {
                // The switch has no default branch, so a new HistoryLine kind will not compile
                // here until it is mapped to a MessageType.
                MessageType type = switch (line.kind()) {
                    case USER -> MessageType.PLAYER_ECHO;
                    case ASSISTANT -> MessageType.ASSISTANT_REPLY;
                    // Tool output is shown with the SUCCESS styling.
                    case TOOL -> MessageType.SUCCESS;
                };
                sendPacketOnly(type, line.text());
            }
        }
    }

    /**
     * Send one packet to the client only. {@link #pushHistoryToClient} calls
     * this once per line (after the initial {@link MessageType#HISTORY_CLEAR}).
     * Empty default lets loaders without a client channel silently no-op.
     */
    default void sendPacketOnly(MessageType type, String message) {}

    /**
     * jobId and previewTick are passed through to the platform unchanged, so the caller decides
     * what they mean.
     */
    void sendActionPreview(ActionPreview preview, int jobId, int previewTick);

    void clearActionPreview();

    /** Run the supplied Runnable on the platform's main thread. */
    void runOnMainThread(Runnable task);

    // ---- Command dispatch ----

    /** Teleport the calling player to the given position. */
    void teleport(BlockPosition pos);

    /**
     * Find the nearest match for the given structure and/or biome.
     *
     * @return the found position; throws on no match.
     */
    BlockPosition locate(Optional<String> structureType, Optional<String> biome)
            throws PlatformCommandException;

    /** Set the world time to {@code value}. */
    void setTime(long value);

    /** Change the weather for the given duration. */
    void changeWeather(WeatherType type, int duration) throws PlatformCommandException;

    /** @return the value of {@code rule} on the calling world, or empty if unknown. */
    Optional<String> getGameRuleValue(String rule);

    /** Apply a status effect to the calling player. */
    void applyStatusEffect(String effectId, int durationSeconds, int amplifier,
                           boolean showParticles, boolean hideForm)
            throws PlatformCommandException;

    /**
     * Spawn {@code count} copies of an entity of type {@code entityType} at {@code pos}
     * in the calling player's world.
     */
    void spawnEntity(String entityType, BlockPosition pos, int count)
            throws PlatformCommandException;

    /**
     * Snapshot every entity within {@code radiusBlock} of the calling player.
     * Live entity references are extracted into plain snapshots so the model
     * layer never holds platform entity types.
     */
    List<EntitySnapshot> getNearbyEntities(double radiusBlock);

    // ---- Location CRUD (operate on the loader's WorldLocationData) ----

    void saveLocation(String name, BlockPosition pos);
    boolean removeLocation(String name);
    void clearLocations();
    void persistWorldData();

    /**
     * Request a screenshot from the requesting player's client.
     *
     * <p>The default returns a pre-completed null future.
     */
    default java.util.concurrent.CompletableFuture<String> requestScreenshotAsync(String requestId) {
        // Callers must treat a null result as "no screenshot available", because the future
        // completes normally with null.
        return java.util.concurrent.CompletableFuture.completedFuture(null);
    }

}

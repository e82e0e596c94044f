package com.jay.chatmc.common.core;

import com.jay.chatmc.common.data.WorldLocationData;
import com.jay.chatmc.common.model.ActionPreview;
import com.jay.chatmc.common.model.BlockPosition;
import com.jay.chatmc.common.model.EntitySnapshot;
import com.jay.chatmc.common.model.MessageType;
import com.jay.chatmc.common.model.NexaPlayerContext;
import com.jay.chatmc.common.model.WeatherType;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Platform-neutral context the core engine needs to execute commands.
 */
public interface PlatformCommandContext {

    /** Return the player's context (name, uuid, etc). */
    NexaPlayerContext playerContext();

    /** Return the world/location data store. */
    WorldLocationData worldData();

    /**
     * Return the server identifier used to match locations to the correct server.
     *
     * Default: the world data's server id, or an empty string when no world data is available.
     */
    default String serverId() {
        WorldLocationData data = worldData();
        // Empty string when there is no world data, so locations are matched against an empty
        // server id rather than failing.
        return data != null ? data.serverId() : "";
    }

    /** Check a named permission node (e.g. "nexa.chat"). */
    default boolean hasPermission(String permission) {
        // Only "nexa.admin" requires command privileges; all other nodes are granted.
        if ("nexa.admin".equals(permission)) {
            return hasCommandPrivileges();
        }
        return true;
    }

    /** Whether the player has command privileges. */
    boolean hasCommandPrivileges();

    /** Send a formatted message to the player. */
    void sendMessage(MessageType type, String message);

    /**
     * Show an action preview card and queue position to the player.
     */
    void sendActionPreview(ActionPreview preview, int queuePosition, int timeoutSeconds);

    /** Clear/dismiss the previously displayed action preview. */
    void clearActionPreview();

    /** Execute a task on the main thread. */
    void runOnMainThread(Runnable task);

    /** Teleport the player to a block position. */
    void teleport(BlockPosition position);

    /** Resolve a location to a block position. */
    BlockPosition locate(Optional<String> structure, Optional<String> biome) throws PlatformCommandException;

    /** Set the world time. */
    void setTime(long time);

    /** Change the world weather. */
    void changeWeather(WeatherType type, int duration) throws PlatformCommandException;

    /** Read a game rule. */
    Optional<String> getGameRuleValue(String ruleName);

    /** Apply a potion/status effect to the player. */
    void applyStatusEffect(String effectId, int durationSeconds, int amplifier, boolean showParticles, boolean showIcon) throws PlatformCommandException;

    /** Spawn an entity at a position. */
    void spawnEntity(String entityType, BlockPosition position, int amount) throws PlatformCommandException;

    /** Save a named location. */
    void saveLocation(String locationName, BlockPosition position);

    /** Remove a named location. */
    boolean removeLocation(String locationName);

    /** Clear all saved locations. */
    void clearLocations();

    /** Persist world location data. */
    void persistWorldData();

    /** Get nearby entity snapshots. */
    List<EntitySnapshot> getNearbyEntities(double radius);

    /**
     * Request a screenshot from the client asynchronously.
     * Default implementation completes immediately with null (no screenshot available).
     */
    default CompletableFuture<String> requestScreenshotAsync(String requestId) {
        // A null result means "no screenshot"; callers must handle null, not only an exceptional
        // completion.
        return CompletableFuture.completedFuture(null);
    }

    /**
     * Retry attempt counters shared by all contexts, keyed by player UUID.
     */
    Map<String, Map<String, Integer>> RETRY_ATTEMPTS_STORE = new ConcurrentHashMap<>();

    default Map<String, Integer> getRetryAttempts() {
        String playerId = playerContext().playerUuid().toString();
        // Entries are created on first read and kept until clearRetryAttempts, so each player's
        // counters persist across contexts.
        return RETRY_ATTEMPTS_STORE.computeIfAbsent(playerId, k -> new ConcurrentHashMap<>());
    }

    default void clearRetryAttempts() {
        String playerId = playerContext().playerUuid().toString();
        // Removes the whole per-player map; a later getRetryAttempts call starts again from an
        // empty map.
        RETRY_ATTEMPTS_STORE.remove(playerId);
    }
}

/*
 * Gives shared code one interface to the game platform for a single command: player and world
 * data, chat messages, action previews, scheduling onto the main thread, and world actions such as
 * teleporting, time, weather, effects, spawning and saved locations.
 */
package com.jay.chatmc.common.core;

import com.jay.chatmc.common.data.WorldLocationData;
import com.jay.chatmc.common.model.ActionPreview;
import com.jay.chatmc.common.model.BlockPosition;
import com.jay.chatmc.common.model.EntitySnapshot;
import com.jay.chatmc.common.model.MessageType;
import com.jay.chatmc.common.model.NexaPlayerContext;
import com.jay.chatmc.common.model.WeatherType;

import java.util.List;
import java.util.Optional;

public interface PlatformCommandContext {
    NexaPlayerContext playerContext();

    WorldLocationData worldData();

    boolean hasCommandPrivileges();

    void sendMessage(MessageType type, String message);

    void sendActionPreview(ActionPreview preview, int totalSteps, int completedSteps);

    /**
     * AgentOrchestrator sends its error messages through this rather than calling sendMessage
     * directly.
     */
    void runOnMainThread(Runnable task);

    void teleport(BlockPosition target);

    /**
     * Both search arguments are optional. Failure is reported by the checked
     * PlatformCommandException, which callers must handle.
     */
    BlockPosition locate(Optional<String> structure, Optional<String> radius) throws PlatformCommandException;

    void setTime(long timeOfDay);

    void changeWeather(WeatherType type, int durationTicks) throws PlatformCommandException;

    Optional<String> getGameRuleValue(String name);

    void applyStatusEffect(String effect,
                           int durationTicks,
                           int amplifier,
                           boolean showParticles,
                           boolean applyToAllPlayers) throws PlatformCommandException;

    void spawnEntity(String entityType, BlockPosition position, int count) throws PlatformCommandException;

    void saveLocation(String name, BlockPosition position);

    boolean removeLocation(String name);

    void clearLocations();

    void persistWorldData();

    List<EntitySnapshot> getNearbyEntities(double radius);
}

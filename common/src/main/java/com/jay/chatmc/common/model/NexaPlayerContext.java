/*
 * Snapshot of one player's surroundings and state: position, dimension, time, weather, game
 * settings, health, facing, biome, inventory and saved and death locations.
 */
package com.jay.chatmc.common.model;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;

public record NexaPlayerContext(
        UUID playerUuid,
        String playerName,
        BlockPosition position,
        String dimensionKey,
        long timeOfDay,
        WeatherSnapshot weather,
        String gameMode,
        String difficulty,
        Map<String, BlockPosition> savedLocations,
        BlockPosition lastDeathLocation,
        double health,
        double maxHealth,
        String facing,
        String biome,
        InventorySnapshot inventorySummary
) {
    public NexaPlayerContext {
        // A null map becomes empty and any other is copied immutably; Map.copyOf throws on null
        // keys or values.
        savedLocations = savedLocations == null ? Map.of() : Map.copyOf(savedLocations);
    }

    /**
     * The death location may be null when none is recorded.
     */
    public Optional<BlockPosition> lastDeathLocationOptional() {
        return Optional.ofNullable(lastDeathLocation);
    }
}

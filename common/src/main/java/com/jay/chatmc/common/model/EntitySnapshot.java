/*
 * Snapshot of a nearby entity with its name, category, distance and optional current and maximum
 * health.
 */
package com.jay.chatmc.common.model;

public record EntitySnapshot(
        String name,
        String category,
        double distance,
        Integer healthCurrent,
        Integer healthMax
) {
    public boolean hasHealth() {
        return healthCurrent != null && healthMax != null;
    }
}

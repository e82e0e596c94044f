/*
 * Rain and thunder flags with a short text for display.
 */
package com.jay.chatmc.common.model;

public record WeatherSnapshot(boolean raining, boolean thundering) {
    public String describe() {
        // Thundering is ignored when it is not raining, giving "Clear".
        if (!raining) {
            return "Clear";
        }
        return thundering ? "Raining (Thundering)" : "Raining";
    }
}

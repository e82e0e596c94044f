/*
 * Weather kinds that can be named as text.
 */
package com.jay.chatmc.common.model;

public enum WeatherType {
    CLEAR,
    RAIN,
    THUNDER;

    /**
     * Case and surrounding spaces are ignored; "storm" also means THUNDER, and null or any unknown
     * word gives CLEAR.
     */
    public static WeatherType fromString(String raw) {
        String normalized = raw == null ? "" : raw.trim().toLowerCase();
        return switch (normalized) {
            case "rain" -> RAIN;
            case "thunder", "storm" -> THUNDER;
            default -> CLEAR;
        };
    }
}

package com.jay.chatmc.client.toolkit;

/**
 * Small layout math shared by the toolkit widgets and screens.
 */
public final class NxLayout {

    private NxLayout() {
    }

    /** The upper bound wins when max is below min. */
    public static int clamp(int value, int min, int max) {
        return Math.min(Math.max(value, min), max);
    }

    /**
     * A NaN value comes back as NaN, and the upper bound wins when max is below min.
     */
    public static double clamp(double value, double min, double max) {
        return Math.min(Math.max(value, min), max);
    }

    /**
     * t is not clamped, so values outside 0 to 1 extrapolate past a or b.
     */
    public static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }

    /** Start of content of contentSize centred in the span [start, start + size). */
    public static int center(int start, int size, int contentSize) {
        // center(10, 100, 30) gives 45. An odd leftover pixel goes after the content.
        return start + (size - contentSize) / 2;
    }

    /** Rounds to the nearest multiple of step; a step of 0 or less leaves the value as is. */
    public static double snapToStep(double value, double step) {
        if (step <= 0) return value;
        // snapToStep(8, 5) gives 10, because 1.6 rounds to 2.
        return Math.round(value / step) * step;
    }
}

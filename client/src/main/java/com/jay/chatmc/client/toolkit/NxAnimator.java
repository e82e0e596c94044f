package com.jay.chatmc.client.toolkit;

/**
 * Static math utilities for NexaUI animation and color interpolation.
 * All methods are stateless pure functions.
 */
public class NxAnimator {

    /**
     * Moves current toward target by a fraction of the difference, scaled by
     * speed and delta time and capped at the full distance. Snaps to target
     * when close enough.
     *
     * @param current    current value
     * @param target     target value
     * @param dt         delta time
     * @param stiffness  approach speed (higher = faster)
     * @return interpolated value
     */
    public static float spring(float current, float target, float dt, float stiffness) {
        float diff = target - current;
        // Snapping below 0.001 lets the animation settle exactly on target instead of creeping
        // toward it forever.
        if (Math.abs(diff) < 0.001f) return target;
        // The cap at 1 stops overshoot on long frames: stiffness 15 with dt 0.1 would give 1.5, so
        // it jumps straight to target.
        return current + diff * Math.min(stiffness * dt, 1.0f);
    }

    /**
     * Linear interpolation between two ARGB colors.
     *
     * @param current current color
     * @param target  target color
     * @param t       factor in [0, 1]
     * @return interpolated color
     */
    public static int lerpColor(int current, int target, float t) {
        // Out-of-range t returns an endpoint unchanged, so callers need not clamp.
        if (t <= 0.0f) return current;
        if (t >= 1.0f) return target;

        int ca = (current >> 24) & 0xFF, cr = (current >> 16) & 0xFF,
            cg = (current >> 8) & 0xFF, cb = current & 0xFF;
        int ta = (target >> 24) & 0xFF, tr = (target >> 16) & 0xFF,
            tg = (target >> 8) & 0xFF, tb = target & 0xFF;

        // The cast truncates toward zero; from 0 to 255 at t = 0.5 this gives 127.
        int a = (int)(ca + (ta - ca) * t);
        int r = (int)(cr + (tr - cr) * t);
        int g = (int)(cg + (tg - cg) * t);
        int b = (int)(cb + (tb - cb) * t);

        // Each channel stays within 0..255, so the OR never spills into a neighbouring channel;
        // alpha shifted to bit 24 may make the int negative.
        return (a << 24) | (r << 16) | (g << 8) | b;
    }
    
}

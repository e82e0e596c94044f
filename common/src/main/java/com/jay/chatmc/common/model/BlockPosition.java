package com.jay.chatmc.common.model;

/**
 * A block position in a world, independent of any platform's position type.
 */
public record BlockPosition(int x, int y, int z) {
}

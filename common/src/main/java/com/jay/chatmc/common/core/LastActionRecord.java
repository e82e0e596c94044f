package com.jay.chatmc.common.core;

/**
 * Stores metadata about the last executed action: its signature and
 * the time it happened, in milliseconds.
 *
 * <p>This is an immutable value object.
 */
final class LastActionRecord {
    private final String signature;
    private final long atMillis;

    /**
     * Any signature, including null, is stored as given; the time unit is milliseconds and is not
     * checked.
     */
    public LastActionRecord(String signature, long atMillis) {
        this.signature = signature;
        this.atMillis = atMillis;
    }

    public String signature() { return signature; }
    public long atMillis() { return atMillis; }
}

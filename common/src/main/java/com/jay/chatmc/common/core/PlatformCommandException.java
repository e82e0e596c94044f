package com.jay.chatmc.common.core;

/**
 * Thrown by a platform context when an in-game action cannot be carried out; the message is shown
 * to the model as the tool's error.
 */
public class PlatformCommandException extends Exception {
    public PlatformCommandException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying platform error as the cause alongside the message.
     */
    public PlatformCommandException(String message, Throwable cause) {
        super(message, cause);
    }
}

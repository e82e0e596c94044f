/*
 * Logging interface with info, warn and error levels, warn and error optionally taking a
 * throwable.
 */
package com.jay.chatmc.common.logging;

public interface NexaLogger {
    void info(String message);

    void warn(String message);

    void warn(String message, Throwable throwable);

    void error(String message);

    void error(String message, Throwable throwable);
}

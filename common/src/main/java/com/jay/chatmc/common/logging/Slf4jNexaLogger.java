package com.jay.chatmc.common.logging;

import org.slf4j.Logger;

/**
 * Passes the common core's log calls to an slf4j logger; the loaders' loggers are this one.
 */
public class Slf4jNexaLogger implements NexaLogger {
    private final Logger logger;

    /**
     * Every method forwards to the same slf4j level. The message is passed as a single string, so
     * any {} in it is not treated as a placeholder.
     */
    public Slf4jNexaLogger(Logger logger) {
        this.logger = logger;
    }

    @Override
    public void info(String message) {
        logger.info(message);
    }

    @Override
    public void warn(String message) {
        logger.warn(message);
    }

    @Override
    public void warn(String message, Throwable throwable) {
        logger.warn(message, throwable);
    }

    @Override
    public void error(String message) {
        logger.error(message);
    }

    @Override
    public void error(String message, Throwable throwable) {
        logger.error(message, throwable);
    }
}

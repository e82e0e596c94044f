package com.jay.chatmc.neoforge.util;

import com.jay.chatmc.common.logging.NexaLogger;

import org.slf4j.Logger;

/**
 * Passes the common core's log calls to the mod's slf4j logger.
 */
public final class NeoForgeLogger implements NexaLogger {
    private final Logger logger;

    public NeoForgeLogger(Logger logger) {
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

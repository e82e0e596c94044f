package com.jay.chatmc.fabric.util;

import com.jay.chatmc.common.logging.NexaLogger;

import org.slf4j.Logger;

/**
 * Passes common-core log lines to the mod's slf4j logger.
 */
public final class FabricLogger implements NexaLogger {
    private final Logger logger;

    public FabricLogger(Logger logger) {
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

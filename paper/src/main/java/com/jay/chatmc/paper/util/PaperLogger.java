/*
 * Adapts NexaLogger calls onto java.util.logging: warn maps to WARNING and error to SEVERE, and
 * the Throwable overloads hand the exception to the logger so its stack trace is logged with the
 * message.
 */
package com.jay.chatmc.paper.util;

import com.jay.chatmc.common.logging.NexaLogger;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * NexaLogger over the plugin's own logger, so common code logs under the plugin's name.
 */
public final class PaperLogger implements NexaLogger {
    private final Logger logger;

    public PaperLogger(final JavaPlugin plugin) {
        this.logger = plugin.getLogger();
    }

    @Override
    public void info(final String message) {
        logger.info(message);
    }

    @Override
    public void warn(final String message) {
        logger.warning(message);
    }

    @Override
    public void warn(final String message, final Throwable throwable) {
        logger.log(Level.WARNING, message, throwable);
    }

    @Override
    public void error(final String message) {
        logger.severe(message);
    }

    @Override
    public void error(final String message, final Throwable throwable) {
        logger.log(Level.SEVERE, message, throwable);
    }
}

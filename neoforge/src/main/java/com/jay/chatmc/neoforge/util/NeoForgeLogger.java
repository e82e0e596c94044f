package com.jay.chatmc.neoforge.util;

import com.jay.chatmc.common.logging.Slf4jNexaLogger;

import org.slf4j.Logger;

/**
 * Passes the common core's log calls to the mod's slf4j logger.
 */
public final class NeoForgeLogger extends Slf4jNexaLogger {
    /**
     * Adds no behaviour of its own. Every call goes to the given slf4j logger.
     */
    public NeoForgeLogger(Logger logger) {
        super(logger);
    }
}

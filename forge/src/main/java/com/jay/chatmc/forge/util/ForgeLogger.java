package com.jay.chatmc.forge.util;

import com.jay.chatmc.common.logging.Slf4jNexaLogger;

import org.slf4j.Logger;

/**
 * Forwards the common core's log calls to the mod's slf4j logger.
 */
public final class ForgeLogger extends Slf4jNexaLogger {
    /**
     * All forwarding is done by the parent class; this only supplies the Forge logger.
     */
    public ForgeLogger(Logger logger) {
        super(logger);
    }
}

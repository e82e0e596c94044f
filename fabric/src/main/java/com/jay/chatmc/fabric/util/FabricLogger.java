package com.jay.chatmc.fabric.util;

import com.jay.chatmc.common.logging.Slf4jNexaLogger;

import org.slf4j.Logger;

/**
 * Passes common-core log lines to the mod's slf4j logger.
 */
public final class FabricLogger extends Slf4jNexaLogger {
    /**
     * Every line the common core logs is written to the given slf4j logger.
     */
    public FabricLogger(Logger logger) {
        super(logger);
    }
}

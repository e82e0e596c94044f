package com.jay.chatmc.common.network;

/**
 * Shared networking constants for the Nexa mod.
 * Centralizes mod ID and packet identifiers.
 */
public class NexaNetworkConstants {
    /**
     * The mod ID used for resource locations
     */
    public static final String MOD_ID = "nexa";

    /**
     * The path for chat messages packet resource location
     */
    public static final String CHAT_PACKET_ID = "chat_message";
}

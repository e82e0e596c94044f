/*
 * Holds the two permission node strings, for use and for admin.
 */
package com.jay.chatmc.common.permission;

/**
 * Permission nodes for Nexa.
 */
public final class NexaPermissions {

    public static final String USE = "nexa.use";
    public static final String ADMIN = "nexa.admin";

    private NexaPermissions() {
    }
}

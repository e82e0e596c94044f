/*
 * Kinds of chat message, from player echo to success and error.
 */
package com.jay.chatmc.common.model;

public enum MessageType {
    PLAYER_ECHO,
    ASSISTANT_REPLY,
    SUCCESS,
    ERROR
}

/*
 * Lists the six kinds of chat message that code can tag a message with.
 */
package com.jay.chatmc.common.model;

/**
 * 聊天消息的类型。
 */
public enum MessageType {
    PLAYER_ECHO,
    ASSISTANT_REPLY,
    SUCCESS,
    ERROR,
    HISTORY_CLEAR,
    BYOK_STATE
}

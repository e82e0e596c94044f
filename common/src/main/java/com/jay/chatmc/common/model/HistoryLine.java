/*
 * Pairs one line of display text with the kind of speaker that produced it.
 */
package com.jay.chatmc.common.model;

/**
 * 历史记录中的一行简要展示形式
 */
public record HistoryLine(Kind kind, String text) {
    public enum Kind { USER, ASSISTANT, TOOL }
}

/*
 * Holds one immutable entry of conversation history: a role, optional text, the tool calls or tool
 * results it carries, a creation timestamp and an optional copy of raw JSON parts. The static
 * factories stamp the current time and fill the unused lists with empty ones. The compact
 * constructor then snapshots every list and deep-copies the JSON, so later changes to the caller's
 * lists or objects never alter a stored message.
 */
package com.jay.chatmc.common.model;

import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.List;

/**
 * 对话历史消息，可附带工具调用、工具执行结果以及原始 parts 的 JSON 副本
 */
public record ConversationMessage(
        MessageRole role,
        String text,
        List<ToolCall> toolCalls,           // 模型发起的工具调用
        List<ToolResult> toolResults,       // 工具执行结果
        long timestampMillis,
        List<JsonObject> rawParts) {        // 原始 parts（可为 null）

    public enum MessageRole {
        USER,
        ASSISTANT,
        TOOL,
        SYSTEM
    }

    /**
     * 表示一次工具调用（包含 call_id）
     */
    public record ToolCall(String name, JsonObject args, String callId) {
        public ToolCall {
            if (name == null)
                throw new IllegalArgumentException("name");
            // A null args becomes an empty object; otherwise a deep copy is kept so the caller can
            // reuse or change its own object afterwards.
            args = args == null ? new JsonObject() : args.deepCopy();
        }
    }

    /**
     * 表示一次工具执行结果
     */
    public record ToolResult(String name, JsonObject resultPayload, String callId, boolean success) {
        public ToolResult {
            if (name == null)
                throw new IllegalArgumentException("name");
            // Same rule as ToolCall: null becomes an empty object, and anything else is
            // deep-copied.
            resultPayload = resultPayload == null ? new JsonObject() : resultPayload.deepCopy();
        }
    }

    /** 简单用户消息 */
    public static ConversationMessage user(String text) {
        return new ConversationMessage(MessageRole.USER, text, List.of(), List.of(), System.currentTimeMillis(),
                null);
    }

    /** 简单助手消息 */
    public static ConversationMessage assistant(String text) {
        return new ConversationMessage(MessageRole.ASSISTANT, text, List.of(), List.of(), System.currentTimeMillis(),
                null);
    }

    /** 助手发起工具调用 */
    public static ConversationMessage assistantWithTools(List<ToolCall> toolCalls, String text) {
        return new ConversationMessage(MessageRole.ASSISTANT, text,
                toolCalls == null ? List.of() : toolCalls, List.of(), System.currentTimeMillis(), null);
    }

    /** 助手发起单个工具调用 */
    public static ConversationMessage assistantWithTools(ToolCall toolCall, String text) {
        // A null call gives a message with no tool calls, because List.of(null) would throw.
        return assistantWithTools(toolCall == null ? List.of() : List.of(toolCall), text);
    }

    /** 保留原始 parts 的助手消息 */
    public static ConversationMessage assistantPreserved(List<JsonObject> rawParts, String text) {
        return new ConversationMessage(MessageRole.ASSISTANT, text, List.of(), List.of(),
                System.currentTimeMillis(), rawParts);
    }

    /** 工具执行结果消息 */
    public static ConversationMessage toolResponse(List<ToolResult> results) {
        return new ConversationMessage(MessageRole.TOOL, null, List.of(), results == null ? List.of() : results,
                System.currentTimeMillis(), null);
    }

    /** 单个工具执行结果 */
    public static ConversationMessage toolResponse(ToolResult result) {
        // A null result gives an empty result list rather than a list holding null.
        return toolResponse(result == null ? List.of() : List.of(result));
    }

    public ConversationMessage {
        // List.copyOf throws on null elements, so every call and result in the lists must be
        // non-null.
        toolCalls = toolCalls == null ? List.of() : Collections.unmodifiableList(List.copyOf(toolCalls));
        toolResults = toolResults == null ? List.of() : Collections.unmodifiableList(List.copyOf(toolResults));
        // Null stays null rather than becoming an empty list, so a message without raw parts can
        // be told apart from one with zero parts.
        if (rawParts == null) {
            rawParts = null;
        } else {
            // Stream.toList accepts nulls, so a null part is kept as null and each other part is
            // deep-copied.
            rawParts = Collections.unmodifiableList(
                    rawParts.stream().map(p -> p == null ? null : p.deepCopy()).toList());
        }
    }

}

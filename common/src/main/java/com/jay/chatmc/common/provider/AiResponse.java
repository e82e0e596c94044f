package com.jay.chatmc.common.provider;

import com.google.gson.JsonObject;

import java.util.List;

/**
 * Represents a parsed AI response containing either text content,
 * function calls, or both.
 *
 * @param textContent The text response from the AI, if any
 * @param functionCalls List of function calls requested by the AI
 * @param isError Whether this response represents an error
 * @param errorMessage The error message if isError is true
 * @param rawResponse The original raw response for debugging
 */
public record AiResponse(
    String textContent,
    List<FunctionCall> functionCalls,
    boolean isError,
    String errorMessage,
    String rawResponse
) {
    /**
     * Creates a successful text response.
     */
    public static AiResponse text(String content, String rawResponse) {
        return new AiResponse(content, List.of(), false, null, rawResponse);
    }
    
    /**
     * Creates a function call response.
     */
    public static AiResponse withFunctionCalls(String textContent, List<FunctionCall> calls, String rawResponse) {
        // A null call list becomes an empty list, so calls built through this factory never hold
        // null.
        return new AiResponse(textContent, calls != null ? calls : List.of(), false, null, rawResponse);
    }
    
    /**
     * Creates an error response.
     */
    public static AiResponse error(String errorMessage, String rawResponse) {
        return new AiResponse(null, List.of(), true, errorMessage, rawResponse);
    }
    
    /**
     * Checks if this response contains any function calls.
     */
    public boolean hasFunctionCalls() {
        // The canonical constructor can still receive a null list, so this checks for null as well
        // as empty.
        return functionCalls != null && !functionCalls.isEmpty();
    }
    
    /**
     * Checks if this response contains text content.
     */
    public boolean hasTextContent() {
        // Whitespace-only text such as "  " counts as no text, the same as null or "".
        return textContent != null && !textContent.isBlank();
    }
    
    /**
     * Represents a function call requested by the AI.
     *
     * @param id Optional ID for the function call (used by some providers)
     * @param name The name of the function to call
     * @param args The arguments to pass to the function (as JSON object)
     */
    public record FunctionCall(
        String id,
        String name,
        JsonObject args
    ) {
        /**
         * Creates a function call with just name and args (no ID).
         * Use for providers that don't need call IDs.
         */
        public static FunctionCall of(String name, JsonObject args) {
            // The id stays null here. Providers that match results by id need withId instead.
            return new FunctionCall(null, name, args);
        }
        
        /**
         * Creates a function call with ID.
         */
        public static FunctionCall withId(String id, String name, JsonObject args) {
            return new FunctionCall(id, name, args);
        }
    }
}

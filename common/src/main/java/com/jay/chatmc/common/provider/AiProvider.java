package com.jay.chatmc.common.provider;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

/**
 * Interface for AI provider implementations.
 * Each provider implements the specific API format for request/response handling.
 */
public interface AiProvider {
    
    /**
     * @return The provider type for this implementation
     */
    ProviderType getType();
    
    /**
     * Builds the endpoint URL for making API requests.
     * @param baseUrl The configured or default endpoint
     * @param model The model to use
     * @param apiKey The API key (may be needed in URL for some providers like Google)
     * @return The complete URL to use for API requests
     */
    String buildEndpointUrl(String baseUrl, String model, String apiKey);
    
    /**
     * Builds HTTP headers for the API request.
     * @param apiKey The API key for authentication
     * @return Map of header name to header value
     */
    Map<String, String> buildHeaders(String apiKey);
    
    /**
     * Builds the complete request body for the API call.
     *
     * @param systemPrompt The system instructions
     * @param conversation The conversation history (normalized format)
     * @param tools Tool definitions in a provider-agnostic JSON format
     * @param model The model name
     * @param forceFunctionCall Whether to force a tool/function call
     * @return The JSON request body as a string
     */
    String buildRequestBody(String systemPrompt,
                            List<JsonObject> conversation,
                            List<JsonObject> tools,
                            String model,
                            boolean forceFunctionCall);
    
    /**
     * Parses the API response and extracts relevant information.
     *
     * @param rawResponse The raw JSON response string
     * @return Parsed response containing text and/or function calls
     */
    AiResponse parseResponse(String rawResponse);
    
    /**
     * Builds a tool response message to continue the conversation after a tool call.
     *
     * @param functionName The name of the function that was called
     * @param callId A unique identifier for the call (used by some providers)
     * @param result The result of the function call as a JSON object
     * @return A JSON object representing the tool response message
     */
    JsonObject buildFunctionResponseMessage(String functionName, String callId, JsonObject result);
    
    /**
     * Builds an assistant message containing function/tool calls.
     * This is needed to maintain proper conversation structure for multi-turn tool use.
     *
     * @param functionCalls The list of function calls made by the assistant
     * @return A JSON object representing the assistant's function call message
     */
    JsonObject buildAssistantFunctionCallMessage(List<AiResponse.FunctionCall> functionCalls);
    
    /**
     * Converts a provider-agnostic tool definition to this provider's format.
     *
     * @param toolDefinition The normalized tool definition
     * @return The provider-specific tool definition
     */
    JsonObject convertToolDefinition(JsonObject toolDefinition);
}

/*
 * Decides whether a failed tool call should be retried and, if so, with what arguments.
 * analyzeFailure applies its gates in a fixed order: the attempt count, then the status against a
 * fixed non-retryable list, then a keyword scan of the error message. A call that passes these
 * goes to rule-based rewrites for a few known tools, and only when no rule applies does it ask the
 * AI client for a reflection. Every rewrite works on a deep copy of the arguments, so the caller's
 * JsonObject is never modified. The only state held is the injected client and logger.
 */
package com.jay.chatmc.common.core;

import com.google.gson.JsonObject;
import com.jay.chatmc.common.ai.AiClient;
import com.jay.chatmc.common.logging.NexaLogger;

import java.util.List;
import java.util.UUID;

public final class ReflectionService {
    /**
     * The check below is strictly greater-than, so attempts 1 through 3 are analysed and attempt 4
     * is refused.
     */
    public static final int MAX_RETRIES_PER_TOOL = 3;

    /**
     * Each entry is compared against the whole status string, ignoring case, not as a substring.
     */
    private static final String[] NON_RETRYABLE_PATTERNS = {
        "PERMISSION_DENIED",
        "BUDGET_EXCEEDED",
        "UNKNOWN_TOOL",
        "COOLDOWN_ACTIVE",
        "PENDING_APPROVAL"
    };

    /**
     * Each entry is matched as a substring of the lowercased message. Broad terms such as "error"
     * and "failed" let many messages pass the gate.
     */
    private static final String[] RETRYABLE_PATTERNS = {
        "not found",
        "missing",
        "required",
        "provide",
        "invalid",
        "error",
        "failed",
        "timeout",
        "unable to",
        "could not",
        "no such",
        "does not exist"
    };

    private final AiClient aiClient;
    private final NexaLogger logger;

    public ReflectionService(final AiClient aiClient, final NexaLogger logger) {
        this.aiClient = aiClient;
        this.logger = logger;
    }

    /**
     * currentAttempt is compared against MAX_RETRIES_PER_TOOL. originalUserRequest is passed to
     * the AI client only.
     */
    public record FailureContext(
        String toolName,
        JsonObject args,
        JsonObject errorResult,
        List<JsonObject> conversationHistory,
        int currentAttempt,
        String originalUserRequest
    ) {}

    /**
     * noRetry leaves reflection, suggestedCorrection and correctedArgs null. retry always sets the
     * fixed reason text.
     */
    public record ReflectionResult(
        boolean shouldRetry,
        String reflection,
        String suggestedCorrection,
        JsonObject correctedArgs,
        String reason
    ) {
        public static ReflectionResult noRetry(final String reason) {
            return new ReflectionResult(false, null, null, null, reason);
        }

        public static ReflectionResult retry(
            final String reflection,
            final String correction,
            final JsonObject correctedArgs
        ) {
            return new ReflectionResult(true, reflection, correction, correctedArgs, "Retry with correction");
        }
    }

    /**
     * A null result from the heuristics means no rule applied and falls through to the AI client.
     * A non-null noRetry, such as a locate call with no target, ends the analysis without any AI
     * call.
     */
    public ReflectionResult analyzeFailure(
        final UUID playerId,
        final FailureContext context
    ) {
        // For example, currentAttempt 3 continues, while 4 returns noRetry and logs the tool name.
        if (context.currentAttempt > MAX_RETRIES_PER_TOOL) {
            logger.info("Reflexion: Max retries reached for " + context.toolName +
                " (attempt " + context.currentAttempt + ")");
            return ReflectionResult.noRetry("Maximum retry attempts (" + MAX_RETRIES_PER_TOOL + ") reached");
        }

        final String status = extractStatus(context.errorResult);
        final String errorMessage = extractErrorMessage(context.errorResult);

        // The status is checked before the message. A PERMISSION_DENIED result whose message says
        // "failed" is therefore still refused.
        if (isNonRetryableError(status)) {
            logger.info("Reflexion: Non-retryable error status: " + status);
            return ReflectionResult.noRetry("Error type '" + status + "' is not retryable");
        }

        // A null errorResult yields an empty message here, which this check rejects.
        if (!isPotentiallyRetryable(errorMessage)) {
            logger.info("Reflexion: Error message doesn't suggest retry potential: " + errorMessage);
            return ReflectionResult.noRetry("Error doesn't appear to be fixable by retry");
        }

        final ReflectionResult heuristicResult = applyHeuristicCorrections(context, status, errorMessage);
        if (heuristicResult != null) {
            return heuristicResult;
        }

        return generateLLMReflection(playerId, context, status, errorMessage);
    }

    /**
     * Dispatch uses exact, case-sensitive tool names. Any other tool returns null and so goes to
     * the AI path. Each handler also returns null when none of its rules fits.
     */
    private ReflectionResult applyHeuristicCorrections(
        final FailureContext context,
        final String status,
        final String errorMessage
    ) {
        final String toolName = context.toolName;
        final JsonObject args = context.args;

        if ("locate".equals(toolName)) {
            return handleLocateCorrections(args, errorMessage);
        }

        if ("teleport".equals(toolName)) {
            return handleTeleportCorrections(args, errorMessage);
        }

        if ("weather".equals(toolName) || "changeWeather".equals(toolName)) {
            return handleWeatherCorrections(args, errorMessage);
        }

        if ("timeSet".equals(toolName) || "setTime".equals(toolName)) {
            return handleTimeCorrections(args, errorMessage);
        }

        if ("spawnEntity".equals(toolName)) {
            return handleEntityCorrections(args, errorMessage);
        }

        return null;
    }

    /**
     * The first non-blank value among structureType, biome and target is the one corrected.
     */
    private ReflectionResult handleLocateCorrections(final JsonObject args, final String errorMessage) {
        final String structureType = safeGetAsString(args, "structureType");
        final String biome = safeGetAsString(args, "biome");
        final String target = safeGetAsString(args, "target");

        final String fieldToCorrect;
        final String valueToCorrect;

        if (structureType != null && !structureType.isBlank()) {
            fieldToCorrect = "structureType";
            valueToCorrect = structureType;
        } else if (biome != null && !biome.isBlank()) {
            fieldToCorrect = "biome";
            valueToCorrect = biome;
        } else if (target != null && !target.isBlank()) {
            fieldToCorrect = "target";
            valueToCorrect = target;
        } else {
            return ReflectionResult.noRetry("No locate target (structureType/biome/target) provided");
        }

        final String originalTarget = valueToCorrect;
        String correctedTarget = valueToCorrect;
        String correction = null;

        // A value under the "target" key is always moved to "structureType", even when its text
        // needs no change.
        final boolean needsKeyMapping = "target".equals(fieldToCorrect);

        // Only the first matching rule applies per call. "minecraft:ancient_city" becomes
        // "ancient_city". "Ancient City" becomes "ancient_city". "Village" becomes "village".
        // "ancient_city" becomes "ancient".
        if (originalTarget.startsWith("minecraft:")) {
            correctedTarget = originalTarget.substring("minecraft:".length());
            correction = "Stripped 'minecraft:' prefix from target";
        } else if (originalTarget.contains(" ")) {
            correctedTarget = originalTarget.replace(" ", "_").toLowerCase();
            correction = "Replaced spaces with underscores and lowercased";
        } else if (!originalTarget.equals(originalTarget.toLowerCase())) {
            correctedTarget = originalTarget.toLowerCase();
            correction = "Converted to lowercase";
        } else if (originalTarget.contains("_")) {
            final String[] parts = originalTarget.split("_");
            // Trailing empty strings are dropped by split, so "village_" gives one part and stays
            // unchanged.
            if (parts.length > 1) {
                correctedTarget = parts[0];
                correction = "Using shortened key '" + correctedTarget + "' instead of full name";
            }
        }

        // If no rule changed the value and the key is not "target", the method returns null and
        // the AI path is used.
        if ((correction != null && !correctedTarget.equals(originalTarget)) || needsKeyMapping) {
            final JsonObject correctedArgs = args.deepCopy();
            
            if ("target".equals(fieldToCorrect)) {
                correctedArgs.addProperty("structureType", correctedTarget);
                correctedArgs.remove("target");
                if (correction == null) correction = "Mapped 'target' to 'structureType'";
            } else {
                correctedArgs.addProperty(fieldToCorrect, correctedTarget);
            }

            final String reflection = "The locate call for '" + originalTarget +
                "' failed. The target key format may be incorrect. " + correction + ".";

            return ReflectionResult.retry(reflection, correction, correctedArgs);
        }

        return null;
    }

    /**
     * A rewrite is considered only when the message mentions "invalid" or "out of bounds". A y
     * within range returns null.
     */
    private ReflectionResult handleTeleportCorrections(final JsonObject args, final String errorMessage) {
        if (errorMessage.toLowerCase().contains("invalid") ||
            errorMessage.toLowerCase().contains("out of bounds")) {

            if (args.has("y")) {
                final int y = args.get("y").getAsInt();
                if (y < -64 || y > 320) {
                    JsonObject correctedArgs = args.deepCopy();
                    // The value is clamped to -64..320, so y 400 becomes 320 and y -100 becomes
                    // -64.
                    final int clampedY = Math.max(-64, Math.min(320, y));
                    correctedArgs.addProperty("y", clampedY);

                    final String reflection = "Teleport Y coordinate " + y +
                        " was out of bounds. Minecraft Y coordinates must be between -64 and 320.";
                    return ReflectionResult.retry(reflection, "Clamped Y to valid range: " + clampedY, correctedArgs);
                }
            }
        }
        return null;
    }

    /**
     * "type" wins over the legacy "weather" key. needsKeyMapping is true only when just the legacy
     * key is present.
     */
    private ReflectionResult handleWeatherCorrections(final JsonObject args, final String errorMessage) {
        final String typeValue = safeGetAsString(args, "type");
        final String legacyValue = safeGetAsString(args, "weather");
        final String weather = typeValue != null ? typeValue : legacyValue;
        final boolean needsKeyMapping = typeValue == null && legacyValue != null;
        
        if (weather == null) return null;

        // For example, "Sunny" maps to "clear". Unlisted values such as "snow" give null.
        final String corrected = switch (weather.toLowerCase()) {
            case "sunny", "sun", "normal" -> "clear";
            case "rainy", "raining" -> "rain";
            case "stormy", "lightning" -> "thunder";
            default -> null;
        };

        if ((corrected != null && !corrected.equals(weather)) || needsKeyMapping) {
            JsonObject correctedArgs = args.deepCopy();
            // When only the key is being moved and the value is unrecognised, the original value
            // is kept under "type".
            correctedArgs.addProperty("type", corrected != null ? corrected : weather);
            correctedArgs.remove("weather");

            final String reflection = "Weather type '" + weather +
                "' is not valid. Valid Minecraft weather types are: clear, rain, thunder.";
            // When both the key and the value change, the key-mapping text is reported.
            final String correction = needsKeyMapping ? "Mapped 'weather' to 'type'" : "Changed weather type to '" + corrected + "'";

            return ReflectionResult.retry(reflection, correction, correctedArgs);
        }

        return null;
    }

    private ReflectionResult handleTimeCorrections(final JsonObject args, final String errorMessage) {
        // A non-blank preset is used first. Otherwise "time" is used only if it is a JSON string,
        // so a numeric tick value yields null here and this method returns null.
        final String preset = safeGetAsString(args, "preset");
        final String timeStr = preset != null && !preset.isBlank() ? preset
            : (args.has("time") && args.get("time").isJsonPrimitive() && args.get("time").getAsJsonPrimitive().isString()
                ? safeGetAsString(args, "time")
                : null);
        
        if (timeStr == null || timeStr.isBlank()) {
            return null;
        }

        final String correctedPreset = switch (timeStr.toLowerCase()) {
            case "day", "morning", "sunrise", "dawn" -> "day";
            case "noon", "midday" -> "noon";
            case "night", "sunset", "evening" -> "night";
            case "midnight" -> "midnight";
            default -> null;
        };

        // "sunset" in time becomes preset "night". A preset of "Day" is left alone because the
        // comparison ignores case.
        if (correctedPreset != null && (preset == null || !correctedPreset.equalsIgnoreCase(preset))) {
            JsonObject correctedArgs = args.deepCopy();
            correctedArgs.addProperty("preset", correctedPreset);
            // Only a string-valued time is removed. A numeric time stays alongside the new preset.
            if (correctedArgs.has("time") && correctedArgs.get("time").isJsonPrimitive() && correctedArgs.get("time").getAsJsonPrimitive().isString()) {
                correctedArgs.remove("time");
            }

            final String reflection = "Time value '" + timeStr + "' should use a preset or tick value.";
            return ReflectionResult.retry(reflection, "Set preset to '" + correctedPreset + "'", correctedArgs);
        }

        return null;
    }

    private ReflectionResult handleEntityCorrections(final JsonObject args, final String errorMessage) {
        // "entity" wins over the legacy "entityType" key, as in the weather handler.
        final String entityValue = safeGetAsString(args, "entity");
        final String legacyValue = safeGetAsString(args, "entityType");
        final String entityType = entityValue != null ? entityValue : legacyValue;
        final boolean needsKeyMapping = entityValue == null && legacyValue != null;

        if (entityType == null) return null;

        String corrected = entityType;
        String correction = null;

        // Only one branch applies. "minecraft:zombie" becomes "zombie", and "Iron Golem" becomes
        // "iron_golem".
        if (entityType.startsWith("minecraft:")) {
            corrected = entityType.substring("minecraft:".length());
            correction = "Stripped 'minecraft:' prefix";
        } else if (entityType.contains(" ")) {
            corrected = entityType.replace(" ", "_").toLowerCase();
            correction = "Replaced spaces with underscores";
        } else {
            // A name not in this table leaves corrected null. For example, "pigman" maps to
            // "zombified_piglin".
            corrected = switch (entityType.toLowerCase()) {
                case "villager_zombie", "zombie villager" -> "zombie_villager";
                case "enderman" -> "enderman";
                case "pigman", "zombie pigman" -> "zombified_piglin";
                case "wither skeleton" -> "wither_skeleton";
                case "iron_golem", "irongolem" -> "iron_golem";
                case "snowgolem", "snow golem" -> "snow_golem";
                default -> null;
            };
            if (corrected != null) {
                correction = "Corrected entity name to standard format";
            }
        }

        // When only the key is moved and the switch gave null, the original value is written under
        // "entity".
        if ((correction != null && corrected != null && !corrected.equals(entityType)) || needsKeyMapping) {
            JsonObject correctedArgs = args.deepCopy();
            correctedArgs.addProperty("entity", corrected != null ? corrected : entityType);
            correctedArgs.remove("entityType");
            if (correction == null && needsKeyMapping) correction = "Mapped 'entityType' to 'entity'";

            final String reflection = "Entity type '" + entityType +
                "' may not be a valid Minecraft entity ID.";
            return ReflectionResult.retry(reflection, correction, correctedArgs);
        }

        return null;
    }

    /**
     * Returns null for a missing key, JSON null, an array or an object. Any exception from
     * getAsString also becomes null, so handlers never throw on odd argument shapes.
     */
    private String safeGetAsString(final JsonObject obj, final String key) {
        if (obj == null || key == null || !obj.has(key) || obj.get(key) == null) return null;
        try {
            if (!obj.get(key).isJsonPrimitive()) return null;
            return obj.get(key).getAsString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A null reply and a thrown exception both become noRetry, so this path never throws to the
     * caller.
     */
    private ReflectionResult generateLLMReflection(
        final UUID playerId,
        final FailureContext context,
        final String status,
        final String errorMessage
    ) {
        try {
            final ReflectionResult result = aiClient.generateReflection(
                context.toolName,
                context.args,
                errorMessage,
                context.originalUserRequest,
                context.currentAttempt
            );
            return result != null ? result : ReflectionResult.noRetry("LLM reflection generation failed");
        } catch (Exception e) {
            logger.warn("Reflexion: Failed to generate LLM reflection", e);
            return ReflectionResult.noRetry("Reflection generation error: " + e.getMessage());
        }
    }

    /**
     * A missing status becomes "UNKNOWN". That value is not in the non-retryable list, so such
     * results continue to the message check.
     */
    private String extractStatus(final JsonObject result) {
        if (result == null) return "UNKNOWN";
        // getAsString is called on the status element without a type check.
        return result.has("status") ? result.get("status").getAsString() : "UNKNOWN";
    }

    /**
     * "message" is preferred over "error". With neither, the whole JSON text is returned and
     * keyword-scanned, so a key name alone could match.
     */
    private String extractErrorMessage(final JsonObject result) {
        if (result == null) return "";
        if (result.has("message")) {
            return result.get("message").getAsString();
        }
        if (result.has("error")) {
            return result.get("error").getAsString();
        }
        return result.toString();
    }

    /**
     * A null status is treated as retryable, leaving the decision to the message check.
     */
    private boolean isNonRetryableError(final String status) {
        if (status == null) return false;
        for (final String pattern : NON_RETRYABLE_PATTERNS) {
            if (status.equalsIgnoreCase(pattern)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null or blank message counts as not retryable, which stops the analysis before any
     * correction.
     */
    private boolean isPotentiallyRetryable(final String errorMessage) {
        if (errorMessage == null || errorMessage.isBlank()) return false;
        final String lower = errorMessage.toLowerCase();
        for (final String pattern : RETRYABLE_PATTERNS) {
            if (lower.contains(pattern)) {
                return true;
            }
        }
        return false;
    }
}

/*
 * Decides whether a failed tool call should be retried and, if so, with what arguments.
 * analyzeFailure first rejects attempts past the retry cap, statuses listed as non-retryable, and
 * error messages that contain no retryable phrase. It then tries tool-specific rule-based rewrites
 * of the arguments, and only when none of them applies does it ask the AI client for a reflection.
 * The rule-based handlers work on a normalized deep copy of the arguments, so they leave the
 * caller's JsonObject unmodified. The caller always gets a ReflectionResult: a null from the AI
 * client, or an exception it throws, becomes a no-retry result.
 */
package com.jay.chatmc.common.core;

import com.google.gson.JsonObject;
import com.jay.chatmc.common.ai.AiClient;
import com.jay.chatmc.common.logging.NexaLogger;

import java.util.List;
import java.util.UUID;

/**
 * Its only instance fields are the two collaborators set at construction, and each rule-based step
 * works on copies of the arguments it receives.
 */
public final class ReflectionService {

    /**
     * The highest currentAttempt that is still analyzed. With a value of 3, attempt 3 proceeds and
     * attempt 4 gets a no-retry result.
     */
    public static final int MAX_RETRIES_PER_TOOL = 3;
    /**
     * Each entry is compared with the result's status field by case-insensitive whole-string
     * equality, and a match ends retrying before the message is inspected at all.
     */
    private static final String[] NON_RETRYABLE_PATTERNS = {
            "PERMISSION_DENIED",
            "BUDGET_EXCEEDED",
            "UNKNOWN_TOOL",
            "COOLDOWN_ACTIVE",
            "PENDING_APPROVAL"
    };
    /**
     * Lowercase substrings searched for in the lowercased error message, where one hit is enough
     * to continue. Broad entries such as error and failed let any message containing those words
     * through.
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

    /**
     * Consulted only when no heuristic handler produces a result for the failure.
     */
    private final AiClient aiClient;
    private final NexaLogger logger;

    public ReflectionService(AiClient aiClient, NexaLogger logger) {
        this.aiClient = aiClient;
        this.logger = logger;
    }

    /**
     * Snapshot of one failed call, supplied by the caller. args and errorResult may be null,
     * because the rule-based path and the extract helpers check for null before using them.
     */
    public record FailureContext(
            String toolName,
            JsonObject args,
            JsonObject errorResult,
            List<JsonObject> conversationHistory,
            int currentAttempt,
            String originalUserRequest,
            UUID playerUuid,
            String serverId
    ) {
    }

    /**
     * shouldRetry decides which other fields matter: a retry carries reflection,
     * suggestedCorrection and correctedArgs describing the new call, while noRetry sets only
     * reason.
     */
    public record ReflectionResult(
            boolean shouldRetry,
            String reflection,
            String suggestedCorrection,
            JsonObject correctedArgs,
            String reason
    ) {
        public static ReflectionResult noRetry(String reason) {
            return new ReflectionResult(false, null, null, null, reason);
        }

        public static ReflectionResult retry(String reflection, String correction, JsonObject correctedArgs) {
            return new ReflectionResult(true, reflection, correction, correctedArgs, "Retry with correction");
        }
    }

    /**
     * The checks run cheapest first and stop at the first decisive one. Example: errorResult
     * {status: ERROR, message: Structure not found} at attempt 2 passes the cap, ERROR is not in
     * the non-retryable list, and not found matches, so the heuristics run next.
     */
    public ReflectionResult analyzeFailure(UUID playerId, FailureContext context) {
        if (context.currentAttempt > MAX_RETRIES_PER_TOOL) {
            this.logger.info("Reflexion: Max retries reached for " + context.toolName + " (attempt " + context.currentAttempt + ")");
            return ReflectionResult.noRetry("Maximum retry attempts (" + MAX_RETRIES_PER_TOOL + ") reached");
        }

        // A missing status becomes UNKNOWN, which is not in the non-retryable list, so such
        // results go on to the message check.
        String status = extractStatus(context.errorResult);
        // The message falls back to the whole result serialized as JSON, so the phrase scan still
        // sees its keys and values.
        String errorMessage = extractErrorMessage(context.errorResult);

        if (isNonRetryableError(status)) {
            this.logger.info("Reflexion: Non-retryable error status: " + status);
            return ReflectionResult.noRetry("Error type '" + status + "' is not retryable");
        }

        if (!isPotentiallyRetryable(errorMessage)) {
            this.logger.info("Reflexion: Error message doesn't suggest retry potential: " + errorMessage);
            return ReflectionResult.noRetry("Error doesn't appear to be fixable by retry");
        }

        // Cheap rule-based fixes first; fall back to asking the model.
        ReflectionResult heuristicResult = applyHeuristicCorrections(context, status, errorMessage);
        // A non-null heuristic result is final, whether it is a retry or a noRetry; null means no
        // rule applied.
        if (heuristicResult != null) {
            return heuristicResult;
        }

        return generateLLMReflection(playerId, context, status, errorMessage);
    }

    // Maps legacy or nested argument names onto the keys each tool expects.
    JsonObject normalizeArgsForTool(String toolName, JsonObject args) {
        // A null argument object becomes an empty one, so the handlers never receive null args.
        if (args == null) {
            return new JsonObject();
        }
        // Renaming keys on a deep copy never alters the caller's args, and every path below
        // returns this copy.
        JsonObject normalized = args.deepCopy();
        if (toolName == null || toolName.isBlank()) {
            return normalized;
        }

        switch (toolName) {
            // An existing non-blank structureType wins; otherwise structure is preferred over
            // target. Both legacy keys are dropped even when structureType was already set.
            // Example: {target: village} becomes {structureType: village}.
            case "locate" -> {
                String structureType = safeGetAsString(normalized, "structureType");
                String structureLegacy = safeGetAsString(normalized, "structure");
                String targetLegacy = safeGetAsString(normalized, "target");

                if (structureType == null || structureType.isBlank()) {
                    String fallback = (structureLegacy != null && !structureLegacy.isBlank())
                            ? structureLegacy
                            : targetLegacy;
                    if (fallback != null && !fallback.isBlank()) {
                        normalized.addProperty("structureType", fallback);
                    }
                }

                normalized.remove("structure");
                normalized.remove("target");
            }
            // A non-blank type wins over weather, and the weather key is removed in either case.
            case "weather", "changeWeather" -> {
                String type = safeGetAsString(normalized, "type");
                String legacy = safeGetAsString(normalized, "weather");
                if ((type == null || type.isBlank()) && legacy != null && !legacy.isBlank()) {
                    normalized.addProperty("type", legacy);
                }
                normalized.remove("weather");
            }
            case "spawnEntity" -> {
                String entity = safeGetAsString(normalized, "entity");
                String legacy = safeGetAsString(normalized, "entityType");
                if ((entity == null || entity.isBlank()) && legacy != null && !legacy.isBlank()) {
                    normalized.addProperty("entity", legacy);
                }
                normalized.remove("entityType");
            }
            case "teleport" -> {
                // Nested values are copied only when at least one of x, y or z is missing at the
                // top level. position is preferred over coordinates, and each key is copied on its
                // own, so a partial nested object fills only the coordinates it has. Example:
                // {position: {x: 1, y: 64, z: 2}} becomes {x: 1, y: 64, z: 2}.
                if (!normalized.has("x") || !normalized.has("y") || !normalized.has("z")) {
                    JsonObject pos = null;
                    if (normalized.has("position") && normalized.get("position").isJsonObject()) {
                        pos = normalized.getAsJsonObject("position");
                    } else if (normalized.has("coordinates") && normalized.get("coordinates").isJsonObject()) {
                        pos = normalized.getAsJsonObject("coordinates");
                    }
                    if (pos != null) {
                        copyIfPresent(pos, normalized, "x");
                        copyIfPresent(pos, normalized, "y");
                        copyIfPresent(pos, normalized, "z");
                    }
                }
                // The nested objects are removed even when the top-level coordinates were already
                // complete.
                normalized.remove("position");
                normalized.remove("coordinates");
            }
            // Tools not listed here get their copy back with no keys changed.
            default -> {
            }
        }

        return normalized;
    }

    /**
     * Dispatches on the exact tool name; both name variants for weather and for time reach the
     * same handler. Any other tool yields null, so the model path runs.
     */
    private ReflectionResult applyHeuristicCorrections(FailureContext context, String status, String errorMessage) {
        String toolName = context.toolName;
        JsonObject args = normalizeArgsForTool(toolName, context.args);

        if ("locate".equals(toolName)) {
            return handleLocateCorrections(args, errorMessage);
        }

        if ("teleport".equals(toolName)) {
            ReflectionResult teleportResult = handleTeleportCorrections(args, errorMessage);
            // When x, y and z are present, the teleport handler returns the normalized args
            // unchanged. Comparing them with the caller's original args shows whether
            // normalization actually flattened anything. If it did not, the retry would repeat the
            // same call, so null hands the failure to the model.
            if (teleportResult != null && teleportResult.correctedArgs() != null && teleportResult.correctedArgs().equals(context.args)) {
                return null;
            }
            return teleportResult;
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
     * Takes the first non-blank key in the order structureType, biome, structure, target and
     * applies at most one rewrite to its value. A locate call with none of these keys ends
     * retrying.
     */
    private ReflectionResult handleLocateCorrections(JsonObject args, String errorMessage) {
        String structureType = safeGetAsString(args, "structureType");
        String biome = safeGetAsString(args, "biome");
        String target = safeGetAsString(args, "target");
        String structureLegacy = safeGetAsString(args, "structure");

        String fieldToCorrect;
        String valueToCorrect;

        if (structureType != null && !structureType.isBlank()) {
            fieldToCorrect = "structureType";
            valueToCorrect = structureType;
        } else if (biome != null && !biome.isBlank()) {
            fieldToCorrect = "biome";
            valueToCorrect = biome;
        } else if (structureLegacy != null && !structureLegacy.isBlank()) {
            fieldToCorrect = "structure";
            valueToCorrect = structureLegacy;
        } else if (target != null && !target.isBlank()) {
            fieldToCorrect = "target";
            valueToCorrect = target;
        } else {
            return ReflectionResult.noRetry("No locate target (structureType/biome/structure/target) provided");
        }

        String originalTarget = valueToCorrect;
        String correctedTarget = valueToCorrect;
        String correction = null;
        // Legacy keys force a retry even when the value itself needs no change, because the value
        // still has to move to structureType.
        boolean needsKeyMapping = "target".equals(fieldToCorrect) || "structure".equals(fieldToCorrect);

        // The branches are exclusive and are checked in this order. So minecraft:Ancient City only
        // loses its prefix and keeps its spaces and capitals.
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
            String[] parts = originalTarget.split("_");
            if (parts.length > 1) {
                correctedTarget = parts[0];
                correction = "Using shortened key '" + correctedTarget + "' instead of full name";
            }
        }

        // With no rewrite and no key move, a retry would repeat the same call, so null defers to
        // the model.
        if ((correction == null || correctedTarget.equals(originalTarget)) && !needsKeyMapping) {
            return null;
        }

        JsonObject correctedArgs = args.deepCopy();
        if ("target".equals(fieldToCorrect) || "structure".equals(fieldToCorrect)) {
            correctedArgs.addProperty("structureType", correctedTarget);
            correctedArgs.remove("target");
            correctedArgs.remove("structure");
            if (correction == null) {
                correction = "Mapped '" + fieldToCorrect + "' to 'structureType'";
            }
        } else {
            // structureType and biome are rewritten in place under their own key.
            correctedArgs.addProperty(fieldToCorrect, correctedTarget);
        }

        String reflection = "The locate call for '" + originalTarget + "' failed. The target key format may be incorrect. " + correction + ".";
        return ReflectionResult.retry(reflection, correction, correctedArgs);
    }

    private ReflectionResult handleTeleportCorrections(JsonObject args, String errorMessage) {
        // Complete x, y and z combined with an empty or coordinate-related message is treated as a
        // flattening fix and returned as an unchanged copy. The caller then discards it if
        // normalization changed nothing.
        if (hasAll(args, "x", "y", "z") && (errorMessage == null || errorMessage.isBlank()
                || errorMessage.toLowerCase().contains("missing")
                || errorMessage.toLowerCase().contains("coordinate")
                || errorMessage.toLowerCase().contains("provide"))) {
            String reflection = "Teleport args format looked wrong (nested coords).";
            return ReflectionResult.retry(reflection, "Flattened coords to x/y/z", args.deepCopy());
        }
        // Only a y outside -64 to 320 is corrected; x and z are left alone. Example: y 400 clamps
        // to 320 and y -100 clamps to -64. A y that cannot be read as an int ends retrying.
        if (errorMessage.toLowerCase().contains("invalid") || errorMessage.toLowerCase().contains("out of bounds")) {
            if (args.has("y")) {
                int y;
                try {
                    y = args.get("y").getAsInt();
                } catch (RuntimeException e) {
                    return ReflectionResult.noRetry("Teleport Y coordinate is not a valid number");
                }
                if (y < -64 || y > 320) {
                    JsonObject correctedArgs = args.deepCopy();
                    int clampedY = Math.max(-64, Math.min(320, y));
                    correctedArgs.addProperty("y", clampedY);
                    String reflection = "Teleport Y coordinate " + y + " was out of bounds. Minecraft Y coordinates must be between -64 and 320.";
                    return ReflectionResult.retry(reflection, "Clamped Y to valid range: " + clampedY, correctedArgs);
                }
            }
        }
        return null;
    }

    private ReflectionResult handleWeatherCorrections(JsonObject args, String errorMessage) {
        String typeValue = safeGetAsString(args, "type");
        String legacyValue = safeGetAsString(args, "weather");
        // type takes precedence over the legacy weather key.
        String weather = typeValue != null ? typeValue : legacyValue;
        // A key move is needed only when type is absent, meaning null and not merely blank, while
        // weather is present.
        boolean needsKeyMapping = typeValue == null && legacyValue != null;

        if (weather == null) {
            return null;
        }
        
        // Synonyms are matched case-insensitively, and the canonical names themselves map to null.
        // So rain stays untouched unless its key has to move. Example: Stormy becomes thunder.
        String corrected = switch (weather.toLowerCase()) {
            case "sunny", "sun", "normal" -> "clear";
            case "rainy", "raining" -> "rain";
            case "stormy", "lightning" -> "thunder";
            default -> null;
        };

        if ((corrected == null || corrected.equals(weather)) && !needsKeyMapping) {
            return null;
        }

        JsonObject correctedArgs = args.deepCopy();
        // When no synonym matched but the key moves, the original value is kept under type.
        correctedArgs.addProperty("type", corrected != null ? corrected : weather);
        correctedArgs.remove("weather");

        String reflection = "Weather type '" + weather + "' is not valid. Valid Minecraft weather types are: clear, rain, thunder.";
        // When both a key move and a value change happen, the text reports only the key move.
        String correction = needsKeyMapping
                ? "Mapped 'weather' to 'type'"
                : "Changed weather type to '" + corrected + "'";
        return ReflectionResult.retry(reflection, correction, correctedArgs);
    }

    private ReflectionResult handleTimeCorrections(JsonObject args, String errorMessage) {
        String preset = safeGetAsString(args, "preset");
        String timeStr = null;
        // preset is preferred, and a string time is only a fallback, so numeric tick values are
        // never rewritten.
        if (preset != null && !preset.isBlank()) {
            timeStr = preset;
        } else if (args.has("time") && args.get("time").isJsonPrimitive() && args.get("time").getAsJsonPrimitive().isString()) {
            timeStr = safeGetAsString(args, "time");
        }
        if (timeStr == null || timeStr.isBlank()) {
            return null;
        }

        String normalized = timeStr.toLowerCase();
        String correctedPreset = switch (normalized) {
            case "day", "morning", "sunrise", "dawn" -> "day";
            case "night", "sunset", "evening" -> "night";
            case "noon", "midday" -> "noon";
            case "midnight" -> "midnight";
            default -> null;
        };

        // A value with no synonym, or a preset already equal to its mapped value ignoring case,
        // gives null. Example: preset Day maps to day and matches ignoring case, so there is no
        // retry; time sunset becomes preset night.
        if (correctedPreset == null || (preset != null && correctedPreset.equalsIgnoreCase(preset))) {
            return null;
        }

        JsonObject correctedArgs = args.deepCopy();
        correctedArgs.addProperty("preset", correctedPreset);
        // Only a string time is removed once it has been turned into a preset; a numeric time
        // stays alongside the new preset.
        if (correctedArgs.has("time") && correctedArgs.get("time").isJsonPrimitive() && correctedArgs.get("time").getAsJsonPrimitive().isString()) {
            correctedArgs.remove("time");
        }

        String reflection = "Time value '" + timeStr + "' should use a preset or tick value.";
        return ReflectionResult.retry(reflection, "Set preset to '" + correctedPreset + "'", correctedArgs);
    }

    private ReflectionResult handleEntityCorrections(JsonObject args, String errorMessage) {
        String entityValue = safeGetAsString(args, "entity");
        String legacyValue = safeGetAsString(args, "entityType");
        // entity takes precedence over the legacy entityType key, and a key move is needed only
        // when entity is absent.
        String entityType = entityValue != null ? entityValue : legacyValue;
        boolean needsKeyMapping = entityValue == null && legacyValue != null;

        if (entityType == null) {
            return null;
        }
        
        String corrected = entityType;
        String correction = null;

        // Exactly one rewrite applies, tried in this order: prefix strip, space replacement,
        // synonym table. Example: Zombie Villager takes the space branch and becomes
        // zombie_villager, while irongolem matches the table and becomes iron_golem.
        if (entityType.startsWith("minecraft:")) {
            corrected = entityType.substring("minecraft:".length());
            correction = "Stripped 'minecraft:' prefix";
        } else if (entityType.contains(" ")) {
            corrected = entityType.replace(" ", "_").toLowerCase();
            correction = "Replaced spaces with underscores";
        } else {
            // Table entries that map a name to itself, such as enderman, give no retry on their
            // own, because the equality check below drops them.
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

        if ((correction == null || corrected == null || corrected.equals(entityType)) && !needsKeyMapping) {
            return null;
        }

        JsonObject correctedArgs = args.deepCopy();
        // When only the key moves, the original value is kept under entity.
        correctedArgs.addProperty("entity", corrected != null ? corrected : entityType);
        correctedArgs.remove("entityType");
        if (correction == null && needsKeyMapping) {
            correction = "Mapped 'entityType' to 'entity'";
        }

        String reflection = "Entity type '" + entityType + "' may not be a valid Minecraft entity ID.";
        return ReflectionResult.retry(reflection, correction, correctedArgs);
    }

    private String safeGetAsString(JsonObject obj, String key) {
        // Absent keys, JSON null, objects and arrays all give null, so callers treat them alike as
        // not provided. Numbers and booleans come back as their text, for example 5 becomes "5".
        if (obj == null || key == null || !obj.has(key) || obj.get(key) == null) {
            return null;
        }
        try {
            if (!obj.get(key).isJsonPrimitive()) {
                return null;
            }
            return obj.get(key).getAsString();
        } catch (Exception e) {
            return null;
        }
    }

    private boolean hasAll(JsonObject args, String... keys) {
        if (args == null) {
            return false;
        }
        for (String key : keys) {
            // Checks presence only, so a key holding JSON null or a non-numeric value still
            // counts.
            if (!args.has(key)) {
                return false;
            }
        }
        return true;
    }

    // Copies a coordinate as an int, accepting numeric strings as well.
    private void copyIfPresent(JsonObject src, JsonObject dest, String key) {
        if (src == null || dest == null || key == null) {
            return;
        }
        // JSON null source values are skipped, so they never overwrite a value already in dest.
        if (!src.has(key) || src.get(key) == null || src.get(key).isJsonNull()) {
            return;
        }
        try {
            // getAsInt handles plain numbers. If it throws, a string value is trimmed and parsed,
            // so " 12 " still becomes 12. Anything that cannot be parsed leaves dest unchanged.
            dest.addProperty(key, src.get(key).getAsInt());
        } catch (Exception e) {
            try {
                if (src.get(key).isJsonPrimitive() && src.get(key).getAsJsonPrimitive().isString()) {
                    String raw = src.get(key).getAsString();
                    if (raw != null) {
                        raw = raw.trim();
                        if (!raw.isEmpty()) {
                            dest.addProperty(key, Integer.parseInt(raw));
                        }
                    }
                }
            } catch (Exception ignored) {
            }
        }
    }

    private ReflectionResult generateLLMReflection(UUID playerId, FailureContext context, String status, String errorMessage) {
        // Any exception from the client is logged and turned into a no-retry result that carries
        // its message, so model failures never reach the caller as exceptions.
        try {
            ReflectionResult result = this.aiClient.generateReflection(
                    context.toolName,
                    context.args,
                    context.errorResult,
                    context.originalUserRequest,
                    context.currentAttempt,
                    context.playerUuid(),
                    context.serverId()
            );
            // A null reply from the client is treated as a failed reflection rather than passed
            // on.
            return result != null ? result : ReflectionResult.noRetry("LLM reflection generation failed");
        } catch (Exception e) {
            this.logger.warn("Reflexion: Failed to generate LLM reflection", e);
            return ReflectionResult.noRetry("Reflection generation error: " + e.getMessage());
        }
    }

    private String extractStatus(JsonObject result) {
        // Returns UNKNOWN for a null result or an absent status field.
        if (result == null) return "UNKNOWN";
        return result.has("status") ? result.get("status").getAsString() : "UNKNOWN";
    }

    private String extractErrorMessage(JsonObject result) {
        // Tries message, then error, then the serialized object. A null result gives an empty
        // string, which isPotentiallyRetryable rejects.
        if (result == null) return "";
        if (result.has("message")) {
            return result.get("message").getAsString();
        }
        if (result.has("error")) {
            return result.get("error").getAsString();
        }
        return result.toString();
    }

    private boolean isNonRetryableError(String status) {
        // A null status is never treated as non-retryable.
        if (status == null) return false;
        for (String pattern : NON_RETRYABLE_PATTERNS) {
            if (status.equalsIgnoreCase(pattern)) {
                return true;
            }
        }
        return false;
    }

    private boolean isPotentiallyRetryable(String errorMessage) {
        // An empty or blank message never qualifies for retry.
        if (errorMessage == null || errorMessage.isBlank()) {
            return false;
        }
        // Example: Could not find player is lowercased to could not find player and matches could
        // not.
        String lower = errorMessage.toLowerCase();
        for (String pattern : RETRYABLE_PATTERNS) {
            if (lower.contains(pattern)) {
                return true;
            }
        }
        return false;
    }
}

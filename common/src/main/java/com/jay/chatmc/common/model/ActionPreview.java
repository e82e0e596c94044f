/*
 * Immutable description of a pending privileged action, with title, summary, risk level, notes and
 * a command hint, that converts to and from a JsonObject. Null text becomes an empty string and
 * text is trimmed, so the other methods test emptiness instead of null. toJson leaves out every
 * empty field and fromJson treats absent fields as empty, so a round trip returns an equal
 * preview. fallback builds a preview from a plain description when no structured one is at hand.
 */
package com.jay.chatmc.common.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ActionPreview {
    private final String title;
    private final String summary;
    private final String riskLevel;
    private final List<String> notes;
    private final String commandHint;

    public ActionPreview(String title, String summary, String riskLevel, List<String> notes, String commandHint) {
        this.title = title == null ? "" : title.trim();
        this.summary = summary == null ? "" : summary.trim();
        this.riskLevel = normalizeRisk(riskLevel);
        // Copied and wrapped as unmodifiable, so later changes to the caller's list do not reach
        // the preview.
        this.notes = notes == null ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(notes));
        this.commandHint = commandHint == null ? "" : commandHint.trim();
    }

    /**
     * Any non-null value is trimmed and upper-cased, including values outside LOW, MEDIUM and
     * HIGH; for example, " low " becomes "LOW" and "severe" becomes "SEVERE".
     */
    private static String normalizeRisk(String riskLevel) {
        if (riskLevel == null) {
            return "";
        }
        String upper = riskLevel.trim().toUpperCase();
        return switch (upper) {
            case "LOW", "MEDIUM", "HIGH" -> upper;
            default -> upper;
        };
    }

    public String title() {
        return title;
    }

    public String summary() {
        return summary;
    }

    public String riskLevel() {
        return riskLevel;
    }

    public List<String> notes() {
        return notes;
    }

    public String commandHint() {
        return commandHint;
    }

    public JsonObject toJson() {
        JsonObject obj = new JsonObject();
        if (!title.isEmpty()) {
            obj.addProperty("title", title);
        }
        if (!summary.isEmpty()) {
            obj.addProperty("summary", summary);
        }
        if (!riskLevel.isEmpty()) {
            obj.addProperty("riskLevel", riskLevel);
        }
        if (!notes.isEmpty()) {
            JsonArray array = new JsonArray();
            for (String note : notes) {
                array.add(note);
            }
            obj.add("notes", array);
        }
        if (!commandHint.isEmpty()) {
            obj.addProperty("commandHint", commandHint);
        }
        return obj;
    }

    /**
     * Risk level is not checked, so a preview with only a risk level still counts as empty.
     */
    public boolean isEmpty() {
        return title.isEmpty() && summary.isEmpty() && notes.isEmpty() && commandHint.isEmpty();
    }

    /**
     * Only primitive note elements are kept; objects, arrays and JSON nulls in the notes array are
     * skipped.
     */
    public static ActionPreview fromJson(JsonObject json) {
        if (json == null) {
            return null;
        }
        String title = json.has("title") ? json.get("title").getAsString() : "";
        String summary = json.has("summary") ? json.get("summary").getAsString() : "";
        String risk = json.has("riskLevel") ? json.get("riskLevel").getAsString() : "";
        List<String> notes = new ArrayList<>();
        if (json.has("notes") && json.get("notes").isJsonArray()) {
            for (JsonElement element : json.getAsJsonArray("notes")) {
                if (element != null && element.isJsonPrimitive()) {
                    notes.add(element.getAsString());
                }
            }
        }
        String hint = json.has("commandHint") ? json.get("commandHint").getAsString() : "";
        return new ActionPreview(title, summary, risk, notes, hint);
    }

    /**
     * For example, "give diamonds" yields title "Give diamonds" and summary "Nexa wants to give
     * diamonds."; a null or blank description yields the generic title and summary.
     */
    public static ActionPreview fallback(String description) {
        String title = (description == null || description.isBlank()) ? "Pending action" : capitalize(description);
        String summary = (description == null || description.isBlank())
                ? "Nexa wants to run a privileged action."
                : "Nexa wants to " + description + '.';
        return new ActionPreview(title, summary, "", Collections.emptyList(), "Use /nexa confirm or /nexa cancel.");
    }

    /**
     * Only the first character changes; an input that already starts upper-case is returned
     * unchanged.
     */
    private static String capitalize(String input) {
        if (input == null || input.isBlank()) {
            return "";
        }
        char first = input.charAt(0);
        if (Character.isUpperCase(first)) {
            return input;
        }
        return Character.toUpperCase(first) + input.substring(1);
    }
}

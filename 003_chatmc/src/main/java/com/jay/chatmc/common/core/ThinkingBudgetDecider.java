/*
 * Picks a thinking budget for one message by testing regex cues against a trimmed,
 * NFKC-normalized, lower-cased copy. Analytic keywords come first and select the analytical
 * budget. Otherwise a planning keyword, sequence wording or a long message selects the planning
 * budget, and anything else disables thinking. Each directive carries a reason string naming the
 * cue that fired.
 */
package com.jay.chatmc.common.core;

import com.jay.chatmc.common.ai.ThinkingDirective;
import com.jay.chatmc.common.data.ThinkingBudgetConfig;

import java.text.Normalizer;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Heuristic planner that decides when a user request should enable Gemini's
 * thinking budget based on language cues and message complexity.
 */
public final class ThinkingBudgetDecider {

    /**
     * Word boundaries stop partial matches, so "mathematical" matches nothing. "logic\s?puzzle"
     * matches both "logicpuzzle" and "logic puzzle".
     */
    private static final Pattern ANALYTIC_KEYWORDS = Pattern.compile(
            "\\b(calculate|calculation|math|mathematics|equation|formula|probability|statistics|logic\\s?puzzle|puzzle|riddle|ratio|derivative|integral|optimi[sz]e|compute|solve|proof|algorithm)\\b",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern PLANNING_KEYWORDS = Pattern.compile(
            "\\b(plan|planning|strategy|strategize|steps|step-by-step|layout|design|blueprint|roadmap|workflow|process|sequence|guide|tutorial|walkthrough|arrange|arrangement|automation|automate|system|setup|schematic|redstone|circuit|logic\\s?gate|farm)\\b",
            Pattern.CASE_INSENSITIVE);
    /**
     * Includes the two-word cue "after that". Each cue must stand as a whole word.
     */
    private static final Pattern SEQUENCE_CUES = Pattern.compile(
            "\\b(first|second|third|next|then|after that|finally)\\b",
            Pattern.CASE_INSENSITIVE);

    private ThinkingBudgetDecider() {
    }

    public static ThinkingDirective decide(ThinkingBudgetConfig config, String message) {
        if (config == null || !config.enabled()) {
            return ThinkingDirective.disabled();
        }

        String normalized = normalize(message);
        if (normalized.isEmpty()) {
            return ThinkingDirective.disabled();
        }

        // If the analytical budget is zero or negative, a match falls through to the planning
        // checks. With that budget at 0, "solve this redstone circuit" gets the planning budget
        // with reason "planning-keyword".
        if (ANALYTIC_KEYWORDS.matcher(normalized).find() && config.analyticalBudgetTokens() > 0) {
            return new ThinkingDirective(config.analyticalBudgetTokens(),
                    config.includeThoughtSummaries(),
                    "analytic-keyword");
        }

        boolean planningKeyword = PLANNING_KEYWORDS.matcher(normalized).find();
        // Length is counted in chars after trimming and normalization. A trigger of 0 or less
        // makes every non-empty message count as long.
        boolean longMessage = normalized.length() >= config.longMessageTriggerCharacters();
        boolean hasSequenceLanguage = SEQUENCE_CUES.matcher(normalized).find();

        if (planningKeyword || longMessage || hasSequenceLanguage) {
            if (config.planningBudgetTokens() > 0) {
                String reason;
                // When several cues apply, the reason follows a fixed order: planning keyword,
                // then sequence language, then length.
                if (planningKeyword) {
                    reason = "planning-keyword";
                } else if (hasSequenceLanguage) {
                    reason = "sequence-language";
                } else {
                    reason = "long-message";
                }
                return new ThinkingDirective(config.planningBudgetTokens(),
                        config.includeThoughtSummaries(),
                        reason);
            }
        }

        return ThinkingDirective.disabled();
    }

    /**
     * Null or blank input becomes "", which decide treats as disabled. NFKC folds compatibility
     * forms such as fullwidth letters into plain ones so the patterns can match, and Locale.ROOT
     * keeps lower-casing independent of the default locale.
     */
    private static String normalize(String message) {
        if (message == null) {
            return "";
        }
        String trimmed = message.trim();
        if (trimmed.isEmpty()) {
            return "";
        }
        String normalized = Normalizer.normalize(trimmed, Normalizer.Form.NFKC);
        return normalized.toLowerCase(Locale.ROOT);
    }
}

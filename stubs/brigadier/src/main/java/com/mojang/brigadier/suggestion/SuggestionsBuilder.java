// Stand-in for Brigadier's SuggestionsBuilder: collects completions for the text from start to the end of the line.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.Message;

import java.util.ArrayList;
import java.util.List;

public class SuggestionsBuilder {
    private final String input;
    private final int start;
    private final List<Suggestion> result = new ArrayList<>();

    public SuggestionsBuilder(String input, int start) {
        this.input = input;
        this.start = start;
    }

    public String getInput() { return input; }

    public int getStart() { return start; }

    /** The text typed so far for this argument. */
    public String getRemaining() { return input.substring(start); }

    public SuggestionsBuilder suggest(String text) {
        return suggest(text, null);
    }

    public SuggestionsBuilder suggest(String text, Message tooltip) {
        // Brigadier drops text equal to getRemaining(); this adds it.
        result.add(new Suggestion(start, text, tooltip));
        return this;
    }

    public Suggestions build() {
        return new Suggestions(result);
    }
}

// Stand-in for Brigadier's Suggestion: one completion text (with an optional tooltip) replacing the line from start on.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.Message;

public class Suggestion {
    private final int start;
    private final String text;
    private final Message tooltip;

    public Suggestion(int start, String text, Message tooltip) {
        this.start = start;
        this.text = text;
        this.tooltip = tooltip;
    }

    public int getStart() { return start; }

    public String getText() { return text; }

    /** May be null. */
    public Message getTooltip() { return tooltip; }

    @Override
    public String toString() {
        return tooltip == null ? text : text + " (" + tooltip.getString() + ")";
    }
}

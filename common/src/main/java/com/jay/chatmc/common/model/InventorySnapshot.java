/*
 * Snapshot of a player's held items, armor and top inventory items.
 */
package com.jay.chatmc.common.model;

import java.util.Collections;
import java.util.List;

public record InventorySnapshot(
        String mainHand,
        String offHand,
        List<String> armorPieces,
        List<String> topInventoryItems
) {
    /**
     * The list copies are immutable, and List.copyOf throws on a null list or a null element.
     */
    public InventorySnapshot {
        armorPieces = List.copyOf(armorPieces);
        topInventoryItems = List.copyOf(topInventoryItems);
    }

    /**
     * Hands use the text "Empty" rather than null so readers need no null checks.
     */
    public static InventorySnapshot empty() {
        return new InventorySnapshot("Empty", "Empty", Collections.emptyList(), Collections.emptyList());
    }
}

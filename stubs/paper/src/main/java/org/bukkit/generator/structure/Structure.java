// Stand-in for Bukkit's Structure: a structure type, known by its key.
package org.bukkit.generator.structure;

import org.bukkit.NamespacedKey;

public final class Structure {
    private final NamespacedKey key;

    public Structure(NamespacedKey key) {
        this.key = key;
    }

    public NamespacedKey getKey() {
        return key;
    }
}

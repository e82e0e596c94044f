// Stand-in for Bukkit's NamespacedKey ("namespace:value"), with Paper's value().
package org.bukkit;

import java.util.regex.Pattern;

public final class NamespacedKey {
    /**
     * Also checks namespaces, so '/' passes where Bukkit rejects it in a namespace.
     */
    private static final Pattern VALID = Pattern.compile("[a-z0-9._/-]+");
    private final String namespace;
    private final String key;

    private NamespacedKey(String namespace, String key) {
        this.namespace = namespace;
        this.key = key;
    }

    /** Null when the text is not a valid key; no namespace means minecraft. */
    public static NamespacedKey fromString(String text) {
        // ':value' gives null here; Bukkit reads it as minecraft:value.
        int colon = text.indexOf(':');
        String ns = colon < 0 ? "minecraft" : text.substring(0, colon);
        String value = text.substring(colon + 1);
        if (!VALID.matcher(ns).matches() || !VALID.matcher(value).matches()) {
            return null;
        }
        return new NamespacedKey(ns, value);
    }

    public static NamespacedKey minecraft(String value) {
        if (!VALID.matcher(value).matches()) {
            throw new IllegalArgumentException("Invalid key: " + value);
        }
        return new NamespacedKey("minecraft", value);
    }

    public String value() {
        return key;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NamespacedKey other && namespace.equals(other.namespace) && key.equals(other.key);
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String toString() {
        return namespace + ":" + key;
    }
}

// Stand-in for Bukkit's Attribute (1.21.3+ names).
package org.bukkit.attribute;

public enum Attribute {
    MAX_HEALTH
}

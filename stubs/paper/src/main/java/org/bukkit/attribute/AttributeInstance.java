// Stand-in for Bukkit's AttributeInstance: the current value only.
package org.bukkit.attribute;

public interface AttributeInstance {
    double getValue();
}

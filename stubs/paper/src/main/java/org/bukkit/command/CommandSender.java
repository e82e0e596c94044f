// Stand-in for Bukkit's CommandSender (Paper: sendMessage takes an Adventure Component).
package org.bukkit.command;

import net.kyori.adventure.text.Component;

public interface CommandSender {
    void sendMessage(Component message);

    boolean hasPermission(String permission);

    boolean isOp();

    String getName();
}

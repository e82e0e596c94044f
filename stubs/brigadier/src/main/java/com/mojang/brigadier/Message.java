// Stand-in for Brigadier's Message: a text that can be shown to the player (tooltips, errors).
package com.mojang.brigadier;

public interface Message {
    String getString();
}

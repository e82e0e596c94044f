package com.jay.chatmc.fabric.util;

import net.minecraft.class_2168;

public final class PrivilegeUtil {
    private PrivilegeUtil() {
    }

    public static boolean hasCommandPrivileges(class_2168 source) {
        boolean isDedicated = source.method_9211().method_3816();
        // Outside a dedicated server, a player source is checked directly
        if (!isDedicated && source.method_44023() != null) {
            return source.method_44023().method_68878();
        }
        // Falls back to the source's permission level, requiring level 2.
        return source.method_9259(2);
    }
}

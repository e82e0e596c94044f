/*
 * Reads LuckPerms permission decisions without a compile-time dependency, resolving its API
 * through reflection on first use. ensureInitialized runs exactly once behind double-checked
 * volatile flags, caches the provider object and method handles, and sets available. If any step
 * fails, the bridge stays unavailable for the rest of the process. checkPermission walks user
 * manager, user, cached data and permission data, then turns the tristate result into TRUE, FALSE
 * or null; null also covers an absent plugin, an unknown user and any error.
 */
package com.jay.chatmc.common.permission;

import java.lang.reflect.Method;
import java.util.UUID;

/**
 * Optional bridge to LuckPerms, accessed through reflection.
 */
public final class LuckPermsBridge {

    /**
     * Set in a finally block, so even a failed initialization is never retried.
     */
    private static volatile boolean initialized;
    private static volatile boolean available;

    /**
     * The handles are written before available is set true, so a thread that reads available as
     * true also sees them through the volatile write.
     */
    private static volatile Object luckPerms;
    private static volatile Method getUserManager;
    private static volatile Method userManagerGetUser;

    private static volatile Method userGetCachedData;
    private static volatile Method cachedGetPermissionData;
    private static volatile Method permissionDataCheckPermission;

    private LuckPermsBridge() {
    }

    public static boolean isAvailable() {
        ensureInitialized();
        return available;
    }

    /**
     * @return true/false for explicit allow/deny; null when no explicit decision.
     */
    public static Boolean checkPermission(UUID playerId, String permission) {
        // Invalid arguments return null without touching LuckPerms or triggering initialization.
        if (playerId == null || permission == null || permission.isBlank()) {
            return null;
        }

        ensureInitialized();
        if (!available) {
            return null;
        }

        try {
            Object userManager = getUserManager.invoke(luckPerms);
            Object user = userManagerGetUser.invoke(userManager, playerId);
            // A user the manager does not return yields no decision rather than a deny.
            if (user == null) {
                return null;
            }

            Object cachedData = userGetCachedData.invoke(user);
            Object permissionData = cachedGetPermissionData.invoke(cachedData);
            Object checkResult = permissionDataCheckPermission.invoke(permissionData, permission);
            return tristateToNullableBoolean(checkResult);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static void ensureInitialized() {
        if (initialized) {
            return;
        }

        synchronized (LuckPermsBridge.class) {
            if (initialized) {
                return;
            }

            try {
                // Throws when LuckPerms is not on the classpath, which the catch below turns into
                // "unavailable".
                Class<?> provider = Class.forName("net.luckperms.api.LuckPermsProvider");
                Method get = provider.getMethod("get");
                luckPerms = get.invoke(null);

                // Looked up on the runtime implementation class of the provider object.
                getUserManager = luckPerms.getClass().getMethod("getUserManager");
                Object userManager = getUserManager.invoke(luckPerms);

                userManagerGetUser = userManager.getClass().getMethod("getUser", UUID.class);

                Class<?> userClass = Class.forName("net.luckperms.api.model.user.User");
                userGetCachedData = userClass.getMethod("getCachedData");

                // Resolve accessors off a real instance if possible; otherwise, fall back to interface signatures.
                Object user = userManagerGetUser.invoke(userManager, new UUID(0L, 0L));
                if (user != null) {
                    Object cachedData = userGetCachedData.invoke(user);
                    cachedGetPermissionData = cachedData.getClass().getMethod("getPermissionData");
                    Object permissionData = cachedGetPermissionData.invoke(cachedData);
                    permissionDataCheckPermission = permissionData.getClass().getMethod("checkPermission", String.class);
                } else {
                    // Interface methods can be invoked on any implementing instance, so these
                    // handles work for users looked up later.
                    Class<?> cachedDataManager = Class.forName("net.luckperms.api.cacheddata.CachedDataManager");
                    cachedGetPermissionData = cachedDataManager.getMethod("getPermissionData");
                    Class<?> cachedPermissionData = Class.forName("net.luckperms.api.cacheddata.CachedPermissionData");
                    permissionDataCheckPermission = cachedPermissionData.getMethod("checkPermission", String.class);
                }

                available = true;
            } catch (Throwable ignored) {
                available = false;
                luckPerms = null;
            } finally {
                initialized = true;
            }
        }
    }

    /**
     * Tries accessors in order: asNullableBoolean, then asBooleanOrNull, then an inner result()
     * value mapped by name, and last the object's own name.
     */
    private static Boolean tristateToNullableBoolean(Object result) {
        if (result == null) {
            return null;
        }

        // Try the known accessors in turn.
        try {
            Method m = result.getClass().getMethod("asNullableBoolean");
            Object value = m.invoke(result);
            return value instanceof Boolean b ? b : null;
        } catch (Throwable ignored) {
            // fall through
        }

        try {
            Method m = result.getClass().getMethod("asBooleanOrNull");
            Object value = m.invoke(result);
            return value instanceof Boolean b ? b : null;
        } catch (Throwable ignored) {
            // fall through
        }

        // Fallback: use enum name if possible
        try {
            Method m = result.getClass().getMethod("result");
            Object tristate = m.invoke(result);
            return mapTristate(tristate);
        } catch (Throwable ignored) {
            // fall through
        }

        return mapTristate(result);
    }

    private static Boolean mapTristate(Object tristate) {
        if (tristate == null) {
            return null;
        }

        // Only the exact texts "TRUE" and "FALSE" map to a Boolean; any other state yields null.
        String name = String.valueOf(tristate);
        return switch (name) {
            case "TRUE" -> Boolean.TRUE;
            case "FALSE" -> Boolean.FALSE;
            default -> null;
        };
    }
}

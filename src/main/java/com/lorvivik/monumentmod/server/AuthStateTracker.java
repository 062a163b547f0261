/*
 * Records an AuthState for each network connection in a concurrent map, so marks and reads may
 * come from different threads.
 */
package com.lorvivik.monumentmod.server;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.Connection;

public class AuthStateTracker {

    private static final Map<Connection, AuthState> STATES =
            new ConcurrentHashMap<>();

    public static void markAuthenticated(Connection conn) {
        STATES.put(conn, AuthState.AUTHENTICATED);
    }

    public static void markFailed(Connection conn) {
        STATES.put(conn, AuthState.FAILED);
    }

    /**
     * A connection that was never marked, or was removed by clear, reports UNKNOWN. Entries remain
     * until clear is called.
     */
    public static AuthState get(Connection conn) {
        return STATES.getOrDefault(conn, AuthState.UNKNOWN);
    }

    public static void clear(Connection conn) {
        STATES.remove(conn);
    }
}

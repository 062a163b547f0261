/*
 * The three outcomes a connection's authentication can have; UNKNOWN reports that nothing has been
 * recorded yet.
 */
package com.lorvivik.monumentmod.server;

public enum AuthState {
    UNKNOWN,
    AUTHENTICATED,
    FAILED
}

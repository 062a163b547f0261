/*
 * Holds a single public, mutable static server id that stays null until something assigns it.
 */
package com.lorvivik.monumentmod.client;

public class MonumentClientRuntime {
    public static String serverId = null;
}

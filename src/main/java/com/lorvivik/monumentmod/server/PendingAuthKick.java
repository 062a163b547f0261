/*
 * Pairs a player with the number of server ticks left before MonumentServerEvents checks them;
 * that tick loop changes ticksLeft in place.
 */
package com.lorvivik.monumentmod.server;

import net.minecraft.server.level.ServerPlayer;

public class PendingAuthKick {
    public final ServerPlayer player;
    public int ticksLeft;

    public PendingAuthKick(ServerPlayer player, int ticksLeft) {
        this.player = player;
        this.ticksLeft = ticksLeft;
    }
}

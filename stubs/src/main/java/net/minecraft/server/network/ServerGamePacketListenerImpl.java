package net.minecraft.server.network;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

/** Stand-in for Minecraft's server side of a player's connection. */
public class ServerGamePacketListenerImpl {
    private final ServerPlayer player;
    private volatile Component disconnectReason;

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    /** Disconnects once: the player leaves the server, Forge's logged-out event is posted and the reason is printed. */
    public synchronized void m_9942_(Component reason) {
        if (disconnectReason != null) return;
        disconnectReason = reason;
        player.f_8924_.players.remove(player);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        System.out.println("[server] " + player.m_36316_().getName() + " disconnected: " + reason.getString());
    }

    public Component disconnectReason() {
        return disconnectReason;
    }
}

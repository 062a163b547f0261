/*
 * Sends the server id to a joining player. On the client, the handler stores the id in
 * ClientAuthManager and then starts an auth attempt, both on the client main thread through
 * enqueueWork. The id must be set before tryStartAuth runs.
 */
package com.lorvivik.monumentmod.net.packet;

import com.lorvivik.monumentmod.client.auth.ClientAuthManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public record MonumentHelloS2CPacket(String serverId) {
    public static void encode(MonumentHelloS2CPacket msg, FriendlyByteBuf buf) {
        buf.m_130070_(msg.serverId());
    }

    public static MonumentHelloS2CPacket decode(FriendlyByteBuf buf) {
        // The string is bounded at 32767 characters, the same limit as the join-token packet.
        return new MonumentHelloS2CPacket(buf.m_130136_(32767));
    }

    public static void handle(MonumentHelloS2CPacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> {
            var auth = ClientAuthManager.get();
            auth.setServerId(msg.serverId());
            auth.tryStartAuth();
        });
        ctx.setPacketHandled(true);
    }
}

/*
 * Holds the mod's single network channel and registers its two packets in a fixed order. The
 * channel advertises protocol version 1. It accepts a peer only when the peer's version string
 * equals that value exactly, for both the client-side and server-side checks.
 */
package com.lorvivik.monumentmod.net;

import com.lorvivik.monumentmod.net.packet.JoinTokenLoginPacket;
import com.lorvivik.monumentmod.net.packet.MonumentHelloS2CPacket;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

public class MonumentNet {
    private static final String PROTOCOL = "1";

    public static final SimpleChannel CHANNEL =
            NetworkRegistry.newSimpleChannel(
                    new ResourceLocation("monumentmod", "main"),
                    () -> PROTOCOL,
                    PROTOCOL::equals,
                    PROTOCOL::equals
            );

    /**
     * Discriminators come from the counter, so the join-token packet gets 0 and the hello packet
     * gets 1. Reordering these calls changes the ids that both sides must agree on.
     */
    public static void register() {
        int id = 0;

        CHANNEL.messageBuilder(JoinTokenLoginPacket.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(JoinTokenLoginPacket::encode)
                .decoder(JoinTokenLoginPacket::decode)
                .consumerNetworkThread(JoinTokenLoginPacket::handle)
                .add();

        CHANNEL.messageBuilder(MonumentHelloS2CPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(MonumentHelloS2CPacket::encode)
                .decoder(MonumentHelloS2CPacket::decode)
                .consumerNetworkThread(MonumentHelloS2CPacket::handle)
                .add();
    }
}

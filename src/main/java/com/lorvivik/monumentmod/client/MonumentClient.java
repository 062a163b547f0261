/*
 * Subscribes two static handlers to the client-side player events for logging in and logging out,
 * only on the client dist for mod id monumentmod. Each handler passes null to setServerId on the
 * shared ClientAuthManager singleton.
 */
package com.lorvivik.monumentmod.client;

import com.lorvivik.monumentmod.client.auth.ClientAuthManager;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "monumentmod", value = Dist.CLIENT)
public class MonumentClient {

    @SubscribeEvent
    public static void onLoggingIn(ClientPlayerNetworkEvent.LoggingIn event) {
        ClientAuthManager.get().setServerId(null);
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        ClientAuthManager.get().setServerId(null);
    }
}

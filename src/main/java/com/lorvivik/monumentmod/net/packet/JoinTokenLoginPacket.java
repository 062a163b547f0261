/*
 * Carries a join token from client to server and, on the server, turns it into an authenticated
 * player. Verification runs in two stages. First, a local check against the player's name and the
 * server runs on the main thread. Then a remote consume of the token's jti runs on a background
 * executor, and its result is handed back to the main thread. Only when both stages pass are the
 * auth keys written to persistent data and the pending keys removed; any failure disconnects the
 * player.
 */
package com.lorvivik.monumentmod.net.packet;

import com.lorvivik.monumentmod.MonumentMod;
import com.lorvivik.monumentmod.server.api.MonumentApiClient;
import com.lorvivik.monumentmod.server.jwt.JoinJwtVerifier;

import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import net.minecraft.Util;
import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraftforge.network.NetworkEvent;

public class JoinTokenLoginPacket {
    private final String joinJwt;

    public JoinTokenLoginPacket(String joinJwt) {
        this.joinJwt = joinJwt;
    }

    public static void encode(JoinTokenLoginPacket msg, FriendlyByteBuf buf) {
        buf.m_130070_(msg.joinJwt);
    }

    public static JoinTokenLoginPacket decode(FriendlyByteBuf buf) {
        // The 32767 limit bounds the size of the decoded token string.
        return new JoinTokenLoginPacket(buf.m_130136_(32767));
    }

    public static void handle(JoinTokenLoginPacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ServerPlayer player = ctx.getSender();
        // Packets with no sending player are marked handled and otherwise ignored.
        if (player == null) {
            ctx.setPacketHandled(true);
            return;
        }

        // Disconnect immediately if local verification fails.
        ctx.enqueueWork(() -> {
            // The name comes from the player's profile and is read inside the queued work, on the
            // server thread.
            final String mcName = player.m_36316_().getName();

            JoinJwtVerifier.LocalResult local;
            try {
                local = JoinJwtVerifier.get().verifyLocal(msg.joinJwt, mcName, player.f_8924_);
            } catch (Exception e) {
                MonumentMod.LOGGER.error("Local JWT verify failed", e);
                // Any exception from local verification disconnects the player at once, and no
                // remote consume is attempted.
                player.f_8906_.m_9942_(Component.m_237113_("Monument authentication required"));
                return;
            }

            // Single-use enforcement: consume the token's jti
            CompletableFuture.supplyAsync(() -> {
                // Any consume failure => disconnect.
                try {
                    // Runs on the executor from Util, so the remote call does not block the server
                    // thread. An exception is logged and turned into false, so it follows the same
                    // disconnect path as a rejected token.
                    return MonumentApiClient.consumeJoinJti(local.serverId, local.jti);
                } catch (Exception e) {
                    MonumentMod.LOGGER.error("Consume failed", e);
                    return false;
                }
            }, Util.m_183991_()).whenComplete((ok, err) -> {
                // The completion callback can run on the executor thread, so all player changes
                // are queued back onto the main thread through enqueueWork.
                ctx.enqueueWork(() -> {
                    // A thrown error, a null result and a false result are handled alike: the
                    // player is disconnected and nothing is written.
                    if (err != null || ok == null || !ok) {
                        player.f_8906_.m_9942_(Component.m_237113_("Monument authentication required"));
                        return;
                    }

                    // Only now do we mark authed + persist IDs.
                    player.getPersistentData().m_128365_("monument_authed", ByteTag.m_128266_((byte) 1));
                    player.getPersistentData().m_128365_("monument_device_id", StringTag.m_129297_(local.deviceId));
                    player.getPersistentData().m_128365_("monument_username", StringTag.m_129297_(local.monumentUsername));
                    // Removing both pending keys ends the blocking in MonumentGuardEvents and the
                    // deadline check in MonumentAuthTimeoutEvents, since both read
                    // monument_pending.
                    player.getPersistentData().m_128473_("monument_pending");
                    player.getPersistentData().m_128473_("monument_pending_until");

                    // Acts on the same four effects that MonumentGuardEvents applies at login.
                    player.m_21195_(MobEffects.f_19597_);
                    player.m_21195_(MobEffects.f_19603_);
                    player.m_21195_(MobEffects.f_19610_);
                    player.m_21195_(MobEffects.f_19613_);

                    MonumentMod.LOGGER.info("Monument: join token accepted for {} (deviceId={})",
                            local.monumentUsername, local.deviceId);
                });
            });
        });

        // Marked handled immediately; the outcome arrives later through the queued work.
        ctx.setPacketHandled(true);
    }
}

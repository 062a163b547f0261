/*
 * Greets each joining player with the server id. Players without monument_authed get a 900-tick
 * grace window before the auth check. Pending checks sit in a concurrent queue that is walked at
 * the end of every server tick. Each entry is dropped once the player is gone or authed; otherwise
 * it counts down, and at zero the player is kicked if still unauthed.
 */
package com.lorvivik.monumentmod.server;

import com.lorvivik.monumentmod.MonumentMod;
import com.lorvivik.monumentmod.net.MonumentNet;
import com.lorvivik.monumentmod.net.packet.MonumentHelloS2CPacket;

import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.network.PacketDistributor;

public class MonumentServerEvents {

    /**
     * The queue is concurrent, so adds from login and removals from logout can interleave with the
     * tick loop's iteration without a ConcurrentModificationException.
     */
    private static final Queue<PendingAuthKick> PENDING = new ConcurrentLinkedQueue<>();

    @SubscribeEvent
    public void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer sp)) return;

        // The hello is sent before the authed check, so players who are already authed still
        // receive the server id.
        MonumentNet.CHANNEL.send(
                PacketDistributor.PLAYER.with(() -> sp),
                new MonumentHelloS2CPacket(MonumentServerId.get(sp.f_8924_))
        );

        // If already authed, skip the auth check
        if (sp.getPersistentData().m_128471_("monument_authed")) {
            MonumentMod.LOGGER.info("Monument: {} already authed on login", sp.m_36316_().getName());
            return;
        }

        // Grace period of 900 ticks before the auth check.
        MonumentMod.LOGGER.info("Monument: queued auth check for {}",sp.m_36316_().getName());
        // The same span as the monument_pending_until deadline.
        PENDING.add(new PendingAuthKick(sp, 900));
    }

    @SubscribeEvent
    public void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent e) {
        // A player's connection field is never nulled, so a departed player's entry is dropped
        // here.
        PENDING.removeIf(p -> p.player == e.getEntity());
    }

    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;

        Iterator<PendingAuthKick> it = PENDING.iterator();
        while (it.hasNext()) {
            PendingAuthKick p = it.next();

            // Player left / disconnected
            if (p.player == null || p.player.f_8906_ == null) {
                it.remove();
                continue;
            }

            // If they authed during the grace period, done
            if (p.player.getPersistentData().m_128471_("monument_authed")) {
                MonumentMod.LOGGER.info("Monument: auth completed for {}", p.player.m_36316_().getName());
                it.remove();
                continue;
            }

            // The count drops by one per tick. An entry added with 900 reaches zero on its 900th
            // pass and is checked then.
            p.ticksLeft--;
            if (p.ticksLeft > 0) continue;

            // At this point, grace expired
            boolean authed = p.player.getPersistentData().m_128471_("monument_authed");
            MonumentMod.LOGGER.info("Monument: auth check authed={} for {}", authed, p.player.m_36316_().getName());

            if (!authed) {
                p.player.f_8906_.m_9942_(Component.m_237113_("Monument authentication required."));
            }

            // Each entry is removed after its single check, so this queue kicks a player at most
            // once.
            it.remove();
        }
    }
}

/*
 * Disconnects a pending server player once the level time passes the deadline stored at login. The
 * check runs at the end of every player tick.
 */
package com.lorvivik.monumentmod.server;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber
public class MonumentAuthTimeoutEvents {

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        if (!(e.player instanceof ServerPlayer sp)) return;

        if (!sp.getPersistentData().m_128471_("monument_pending")) return;

        long until = sp.getPersistentData().m_128454_("monument_pending_until");
        // A deadline of 0 never triggers. For a login at time 1000 the deadline is 1900, so the
        // kick happens at 1901 and on each later tick while pending remains set.
        if (until != 0L && sp.m_284548_().m_46467_() > until) {
            sp.f_8906_.m_9942_(Component.m_237113_("Monument authentication timed out."));
        }
    }
}

/*
 * Puts each server player into a pending state at login and blocks their actions while it lasts.
 * Login sets monument_pending to 1, with a deadline 900 ticks after the current level time, and
 * applies four effects for the same span. Every other handler cancels its event while the pending
 * value is non-zero. JoinTokenLoginPacket removes the pending key after a successful consume,
 * which lifts all the blocks at once. The handlers are instance methods, so they fire only once an
 * instance is registered on the event bus.
 */
package com.lorvivik.monumentmod.server;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraftforge.event.CommandEvent;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class MonumentGuardEvents {

    /**
     * Any non-zero stored value counts as pending.
     */
    private static boolean pending(ServerPlayer sp) {
        return sp.getPersistentData().m_128451_("monument_pending") != 0;
    }

    @SubscribeEvent
    public void onLogin(PlayerEvent.PlayerLoggedInEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer sp)) return;
        sp.getPersistentData().m_128405_("monument_pending", 1);
        // For a login at level time 5000 the deadline is 5900; MonumentAuthTimeoutEvents reads it
        // later.
        sp.getPersistentData().m_128356_("monument_pending_until", sp.m_284548_().m_46467_() + 900L);
        // Each effect lasts the 900 ticks of the pending window and is passed false for both
        // boolean flags.
        sp.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 900, 255, false, false));
        sp.m_7292_(new MobEffectInstance(MobEffects.f_19603_, 900, 200, false, false));
        sp.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 900, 0, false, false));
        sp.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 900, 255, false, false));
    }

    @SubscribeEvent
    public void onRightClickBlock(PlayerInteractEvent.RightClickBlock e) {
        // Cancelling stops right-clicks on blocks while pending. The handlers below apply the same
        // check to item use, left clicks, attacks, pickups and tosses.
        if (e.getEntity() instanceof ServerPlayer sp && pending(sp)) e.setCanceled(true);
    }

    @SubscribeEvent
    public void onRightClickItem(PlayerInteractEvent.RightClickItem e) {
        if (e.getEntity() instanceof ServerPlayer sp && pending(sp)) e.setCanceled(true);
    }

    @SubscribeEvent
    public void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock e) {
        if (e.getEntity() instanceof ServerPlayer sp && pending(sp)) e.setCanceled(true);
    }

    @SubscribeEvent
    public void onAttackEntity(AttackEntityEvent e) {
        if (e.getEntity() instanceof ServerPlayer sp && pending(sp)) e.setCanceled(true);
    }

    @SubscribeEvent
    public void onItemPickup(EntityItemPickupEvent e) {
        if (e.getEntity() instanceof ServerPlayer sp && pending(sp)) e.setCanceled(true);
    }

    @SubscribeEvent
    public void onItemToss(ItemTossEvent e) {
        // ItemTossEvent exposes the player through getPlayer rather than getEntity.
        if (e.getPlayer() instanceof ServerPlayer sp && pending(sp)) e.setCanceled(true);
    }

    @SubscribeEvent
    public void onCommand(CommandEvent e) {
        // A source for which m_81373_ gives no ServerPlayer passes through and is never blocked.
        CommandSourceStack src = e.getParseResults().getContext().getSource();
        if (src.m_81373_() instanceof ServerPlayer sp && pending(sp)) e.setCanceled(true);
    }

    @SubscribeEvent
    public void onChat(ServerChatEvent e) {
        ServerPlayer sp = e.getPlayer();
        // The chat event already supplies a ServerPlayer, so no type check is needed.
        if (pending(sp)) e.setCanceled(true);
    }
}

package net.minecraftforge.event.entity.player;

import net.minecraft.world.entity.player.Player;

/** Stand-in for Forge's event posted when a player picks up an item. */
public class EntityItemPickupEvent extends PlayerEvent {
    public EntityItemPickupEvent(Player player) {
        super(player);
    }
}

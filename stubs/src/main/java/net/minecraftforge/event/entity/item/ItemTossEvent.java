package net.minecraftforge.event.entity.item;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.Event;

/** Stand-in for Forge's event posted when a player drops an item. */
public class ItemTossEvent extends Event {
    private final Player player;

    public ItemTossEvent(Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }
}

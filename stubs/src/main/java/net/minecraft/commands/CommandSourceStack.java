package net.minecraft.commands;

import net.minecraft.world.entity.Entity;

/** Stand-in for Minecraft's command source: the entity running it, null for the console. */
public class CommandSourceStack {
    private final Entity entity;

    public CommandSourceStack(Entity entity) {
        this.entity = entity;
    }

    public Entity m_81373_() {
        return entity;
    }
}

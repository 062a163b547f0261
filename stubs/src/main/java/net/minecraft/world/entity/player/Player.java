package net.minecraft.world.entity.player;

import net.minecraft.world.entity.Entity;

/** Stand-in for Minecraft's player base class. */
public abstract class Player extends Entity {}

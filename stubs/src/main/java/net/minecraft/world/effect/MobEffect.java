package net.minecraft.world.effect;

/** Stand-in for Minecraft's status effect kind. */
public record MobEffect(String name) {}

package net.minecraft.resources;

/** Stand-in for Minecraft's namespaced id. */
public record ResourceLocation(String namespace, String path) {}

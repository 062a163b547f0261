package net.minecraft.network;

/** Stand-in for Minecraft's network connection; only AuthStateTracker names it. */
public class Connection {}

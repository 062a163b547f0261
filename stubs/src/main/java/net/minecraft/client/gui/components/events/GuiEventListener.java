package net.minecraft.client.gui.components.events;

/** Stand-in for Minecraft's screen widget type. */
public interface GuiEventListener {}

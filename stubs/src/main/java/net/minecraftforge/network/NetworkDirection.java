package net.minecraftforge.network;

/** Stand-in for Forge's packet directions. */
public enum NetworkDirection {
    PLAY_TO_SERVER,
    PLAY_TO_CLIENT
}

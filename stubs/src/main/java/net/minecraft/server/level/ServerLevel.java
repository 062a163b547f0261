package net.minecraft.server.level;

/** Stand-in for Minecraft's server world: its game time, advanced by one each server tick. */
public class ServerLevel {
    private volatile long gameTime;

    public long m_46467_() {
        return gameTime;
    }

    public void tick() {
        gameTime++;
    }
}

package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.player.Player;

/** Stand-in for Minecraft's server-side player: profile, persistent data, effects and connection. */
public class ServerPlayer extends Player {
    public final MinecraftServer f_8924_;
    public final ServerGamePacketListenerImpl f_8906_ = new ServerGamePacketListenerImpl(this);
    public final Map<MobEffect, MobEffectInstance> effects = new ConcurrentHashMap<>();
    private final GameProfile profile;
    private final CompoundTag persistentData;

    public ServerPlayer(MinecraftServer server, GameProfile profile, CompoundTag persistentData) {
        this.f_8924_ = server;
        this.profile = profile;
        this.persistentData = persistentData;
    }

    public GameProfile m_36316_() {
        return profile;
    }

    public CompoundTag getPersistentData() {
        return persistentData;
    }

    public ServerLevel m_284548_() {
        return f_8924_.level;
    }

    public boolean m_7292_(MobEffectInstance effect) {
        // Replaces any same-kind effect and returns true; the game merges with the existing
        // effect, may refuse it, and posts Forge effect events.
        effects.put(effect.effect(), effect);
        return true;
    }

    public boolean m_21195_(MobEffect effect) {
        return effects.remove(effect) != null;
    }
}

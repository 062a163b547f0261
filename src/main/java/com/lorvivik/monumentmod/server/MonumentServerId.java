/*
 * Supplies the server id, taking the first usable source in this order: the cached value; a
 * non-blank configured id other than CHANGE_ME; monument_server_id.txt in the world folder; and
 * finally a new UUID, which is written to that file. The chosen id is stored in a volatile field
 * and reused on later calls.
 */
package com.lorvivik.monumentmod.server;

import com.lorvivik.monumentmod.MonumentConfig;
import com.lorvivik.monumentmod.MonumentMod;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

public final class MonumentServerId {
    private MonumentServerId() {}

    private static volatile String cached;

    public static String get(MinecraftServer server) {
        // A blank cached value falls through and is resolved again.
        if (cached != null && !cached.isBlank()) return cached;
        String cfg = MonumentConfig.SERVER_ID.get();
        if (cfg != null && !cfg.isBlank() && !"CHANGE_ME".equalsIgnoreCase(cfg)) {
            cached = cfg.trim();
            return cached;
        }

        // Persist in world save
        try {
            Path root = server.m_129843_(LevelResource.f_78182_);
            Path file = root.resolve("monument_server_id.txt");
            if (Files.exists(file)) {
                cached = Files.readString(file, StandardCharsets.UTF_8).trim();
                // A blank file falls through and is overwritten with a new UUID below.
                if (!cached.isBlank()) return cached;
            }
            String created = UUID.randomUUID().toString();
            Files.writeString(file, created + "\n", StandardCharsets.UTF_8);
            cached = created;
            MonumentMod.LOGGER.warn("Monument: generated server_id={} (stored at {})", cached, file);
            return cached;
        } catch (Exception e) {
            // fallback ephemeral
            cached = UUID.randomUUID().toString();
            MonumentMod.LOGGER.error("Monument: failed to persist server_id; using ephemeral id={}", cached, e);
            return cached;
        }
    }
}

/*
 * Checks the order in which MonumentServerId.get picks a server id: the configured value, trimmed,
 * unless it is blank or change_me in any letter case; then the trimmed contents of
 * world/monument_server_id.txt; and otherwise a new random UUID, which it writes to that file.
 * resolve clears the private static cache through reflection before each call, because without
 * that every call would return the first id found.
 */
package com.lorvivik.monumentmod;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.electronwill.nightconfig.core.Config;
import com.lorvivik.monumentmod.server.MonumentServerId;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MonumentServerIdTest {
    @TempDir
    Path game;

    /** Resolves the id as a newly started server with this configured value would. */
    private String resolve(String configured) throws Exception {
        Field cached = MonumentServerId.class.getDeclaredField("cached");
        cached.setAccessible(true);
        cached.set(null, null);
        Config config = Config.inMemory();
        config.set("monument.serverId", configured);
        MonumentConfig.SPEC.load(config);
        return MonumentServerId.get(new MinecraftServer(game.resolve("world")));
    }

    @Test
    void configThenTheWorldFileThenANewUuidItStores() throws Exception {
        Path file = game.resolve("world/monument_server_id.txt");
        assertEquals("srv-config", resolve(" srv-config "));

        Files.createDirectories(file.getParent());
        Files.writeString(file, "srv-file\n");
        // A placeholder config falls through to the file, whose trailing newline is trimmed away.
        assertEquals("srv-file", resolve("change_me"));
        assertEquals("srv-file", resolve(" "));

        // A file that holds only whitespace counts as empty, so a new UUID is made and written
        // with a trailing newline.
        Files.writeString(file, " \n");
        String created = resolve("CHANGE_ME");
        assertEquals(created, UUID.fromString(created).toString());
        assertEquals(created + "\n", Files.readString(file));
        // With the cache cleared again, the UUID is read back from the file and not made anew.
        assertEquals(created, resolve("CHANGE_ME"));
    }
}

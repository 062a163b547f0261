package com.lorvivik.monumentmod;

import static org.junit.jupiter.api.Assertions.fail;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.main.Main;

/** Starts the game stand-in in a new folder, as the README does, and runs its typed commands. */
final class Game {
    static Path start(String username, String toml) throws Exception {
        Path dir = Files.createTempDirectory("monumentmod-game");
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/monumentmod-common.toml"), toml);
        Main.start("--username", username, "--gameDir", dir.toString());
        return dir;
    }

    /** The config that points the game at an auth service. */
    static String toml(String origin) {
        return "expected_issuer = \"" + origin + "\"\n[monument]\nbaseUrl = \"" + origin
                + "/api\"\njwksUrl = \"" + origin + "/jwks.json\"\n";
    }

    static String run(String command) throws Exception {
        return Main.run(command);
    }

    /** Repeats the command until its output holds the text: for work the mod does in the background. */
    static String await(String command, String text) throws Exception {
        long end = System.currentTimeMillis() + 20_000;
        for (String out = run(command); ; out = run(command)) {
            if (out.contains(text)) return out;
            if (System.currentTimeMillis() > end) fail("no \"" + text + "\" in:\n" + out);
            Thread.sleep(100);
        }
    }
}

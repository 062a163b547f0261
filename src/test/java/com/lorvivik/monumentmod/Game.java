package com.lorvivik.monumentmod;

import static org.junit.jupiter.api.Assertions.fail;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.main.Main;

/** Starts the game stand-in in a new folder, as the README does, and runs its typed commands. */
final class Game {
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    /** authJson, when given, is the config/monument_auth.json an earlier run left behind. */
    static Path start(String username, String toml, String authJson) throws Exception {
        Path dir = Files.createTempDirectory("monumentmod-game");
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/monumentmod-common.toml"), toml);
        if (authJson != null) Files.writeString(dir.resolve("config/monument_auth.json"), authJson);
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

    /** Repeats the commands until the last one's output holds the text: for work done in the background. */
    static String await(String text, String... commands) throws Exception {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            String out = "";
            for (String command : commands) out = run(command);
            if (out.contains(text)) return out;
            if (System.currentTimeMillis() > end) fail("no \"" + text + "\" in:\n" + out);
            Thread.sleep(100);
        }
    }

    /** A JSON POST, as the portal or another client of the auth service sends it. */
    static HttpResponse<String> post(String url, JsonObject body) throws Exception {
        return HTTP.send(HttpRequest.newBuilder(URI.create(url)).POST(HttpRequest.BodyPublishers.ofString(body.toString())).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    static JsonObject json(String... keysAndValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) o.addProperty(keysAndValues[i], keysAndValues[i + 1]);
        return o;
    }

    static JsonObject parse(HttpResponse<String> resp) {
        return JsonParser.parseString(resp.body()).getAsJsonObject();
    }
}

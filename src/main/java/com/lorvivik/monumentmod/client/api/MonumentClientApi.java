/*
 * Requests a join token from the Monument auth service for one server and Minecraft UUID, using a
 * shared HttpClient. ClientAuthManager calls it from an async task with a valid access token and
 * forwards the returned JWT to the server in a login packet.
 */
package com.lorvivik.monumentmod.client.api;

import com.lorvivik.monumentmod.MonumentConfig;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

public class MonumentClientApi {
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    /**
     * Sends a bearer-authenticated JSON POST to baseUrl + /join/token and blocks until the reply
     * arrives. It throws, with the body or token in the message, on any status other than 200, on
     * a body without join_token, or on a token whose dot count is not 2. For example, "a.b.c"
     * passes, while "a.b" throws with "got 1".
     */
    public static String mintJoinToken(String accessToken, String minecraftUuid, String serverId) throws Exception {
        String base = MonumentConfig.BASE_URL.get();

        JsonObject payload = new JsonObject();
        payload.addProperty("server_id", serverId);
        payload.addProperty("minecraft_uuid", minecraftUuid);
        String body = payload.toString();

        HttpRequest req = HttpRequest.newBuilder()
                .uri(URI.create(base + "/join/token"))
                .header("Authorization", "Bearer " + accessToken)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body))
                .build();

        HttpResponse<String> resp = HTTP.send(req, HttpResponse.BodyHandlers.ofString());
        if (resp.statusCode() != 200) {
            throw new RuntimeException("join/token failed: " + resp.statusCode() + " body=" + resp.body());
        }

        JsonObject obj = JsonParser.parseString(resp.body()).getAsJsonObject();
        if (!obj.has("join_token")) {
            throw new RuntimeException("join/token response missing join_token: " + resp.body());
        }

        String joinJwt = obj.get("join_token").getAsString();

        // Sanity guard: a JWT has exactly three dot-separated parts
        long dots = joinJwt.chars().filter(c -> c == '.').count();
        if (dots != 2) {
            throw new RuntimeException("join_token is not a valid JWT (expected 2 dots, got " + dots + "): " + joinJwt);
        }

        return joinJwt;
    }

}

package com.lorvivik.monumentmod.client.api;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

/**
 * Session calls against the auth service: refresh rotates the refresh token for a new access token,
 * and session reports who an access token belongs to.
 */
public final class MonumentAuthApi {

    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5))
            .build();

    public record RefreshResp(String accessToken, String refreshToken, long expiresInSec) {}

    public record SessionResp(boolean ok, String userId, String deviceId, String username) {}

    /**
     * Trades the refresh token for a new access token and a new refresh token; throws on a non-200
     * status.
     */
    public static RefreshResp refresh(String base, String refreshToken) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("refresh_token", refreshToken);

        HttpRequest req = HttpRequest.newBuilder()
                .uri(URI.create(base + "/auth/refresh"))
                .header("Content-Type", "application/json")
                .timeout(Duration.ofSeconds(5))
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                .build();

        HttpResponse<String> resp = HTTP.send(req, HttpResponse.BodyHandlers.ofString());
        if (resp.statusCode() != 200) {
            throw new RuntimeException("auth refresh failed: " + resp.statusCode() + " " + resp.body());
        }

        JsonObject o = JsonParser.parseString(resp.body()).getAsJsonObject();
        return new RefreshResp(
                o.get("access_token").getAsString(),
                o.get("refresh_token").getAsString(),
                o.get("expires_in").getAsLong()
        );
    }

    /**
     * ok is true exactly when the service answers 200; the other fields are then read from the body.
     */
    public static SessionResp session(String base, String accessToken) throws Exception {
        HttpRequest req = HttpRequest.newBuilder()
                .uri(URI.create(base + "/auth/session"))
                .header("Authorization", "Bearer " + accessToken)
                .timeout(Duration.ofSeconds(5))
                .GET()
                .build();

        HttpResponse<String> resp = HTTP.send(req, HttpResponse.BodyHandlers.ofString());
        if (resp.statusCode() != 200) {
            return new SessionResp(false, null, null, null);
        }

        JsonObject o = JsonParser.parseString(resp.body()).getAsJsonObject();
        return new SessionResp(true, str(o, "user_id"), str(o, "device_id"), str(o, "username"));
    }

    private static String str(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : null;
    }

    private MonumentAuthApi() {}
}

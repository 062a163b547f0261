/*
 * Marks a join token's id as used by POSTing the server id and that id as JSON to the configured
 * base URL plus /join/consume. It blocks until the reply and reports success as a boolean. Every
 * call shares one HTTP client with a three-second connect timeout.
 */
package com.lorvivik.monumentmod.server.api;

import com.lorvivik.monumentmod.MonumentConfig;
import com.lorvivik.monumentmod.MonumentMod;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

public class MonumentApiClient {
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(3))
            .build();

    public static boolean consumeJoinJti(String serverId, String jti) {
        try {
            String base = MonumentConfig.BASE_URL.get();
            String body = "{\"server_id\":\"" + serverId + "\",\"jti\":\"" + jti + "\"}";

            HttpRequest req = HttpRequest.newBuilder()
                    .uri(URI.create(base + "/join/consume"))
                    .timeout(Duration.ofSeconds(5))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(body))
                    .build();

            HttpResponse<String> resp = HTTP.send(req, HttpResponse.BodyHandlers.ofString());

            MonumentMod.LOGGER.info(
                "Monument: /join/consume status={} body={}",
                resp.statusCode(),
                resp.body()
            );

            // Only status 200 counts as success; any other code, including other 2xx codes, yields
            // false.
            return resp.statusCode() == 200;
        } catch (Exception e) {
            MonumentMod.LOGGER.error("Monument: /join/consume threw", e);
            // Timeouts, I/O errors and a malformed URL all end here, so callers get false instead
            // of an exception.
            return false;
        }
    }
}

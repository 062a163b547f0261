/*
 * Keeps the JSON Web Key Set from the configured URL in memory, keyed by key id, and fetches it
 * again once the last successful fetch is over ten minutes old. A lookup may trigger that fetch.
 * refresh is synchronized, so fetches never overlap.
 */
package com.lorvivik.monumentmod.server.jwt;

import com.lorvivik.monumentmod.MonumentConfig;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKSet;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class JwksCache {
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    private final Map<String, JWK> byKid = new ConcurrentHashMap<>();
    /**
     * Starting at the epoch makes the first lookup fetch at once.
     */
    private volatile Instant lastFetch = Instant.EPOCH;

    public JWK getByKid(String kid) {
        if (Instant.now().minusSeconds(600).isAfter(lastFetch)) {
            refresh();
        }
        return byKid.get(kid);
    }

    public synchronized void refresh() {
        try {
            String jwksUrl = MonumentConfig.JWKS_URL.get();
            var req = HttpRequest.newBuilder()
                    .uri(URI.create(jwksUrl))
                    .timeout(Duration.ofSeconds(5))
                    .GET()
                    .build();

            var resp = HTTP.send(req, HttpResponse.BodyHandlers.ofString());
            // A non-200 reply, like any exception, leaves the old keys and fetch time as they
            // were.
            if (resp.statusCode() != 200) return;

            JWKSet set = JWKSet.parse(resp.body());
            // Clearing first drops keys no longer published; keys without an id cannot be looked
            // up, so they are skipped.
            byKid.clear();
            for (JWK k : set.getKeys()) {
                if (k.getKeyID() == null) continue;
                byKid.put(k.getKeyID(), k);
            }
            lastFetch = Instant.now();
        } catch (Exception ignored) {}
    }
}

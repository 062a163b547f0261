/*
 * Serves one Ed25519 public key, kid k1, from a loopback key-set endpoint and signs join tokens
 * from a claims builder whose defaults pass every check. Each refusal case changes one claim and
 * compares the IllegalStateException message. MonumentConfig is loaded with the key-set URL,
 * server id srv-1 and the issuer. The silent-endpoint test points the URL elsewhere and restores
 * it in finally, so the other tests still reach the real endpoint. jwksFetches shows when the
 * verifier fetches the key set again.
 */
package com.lorvivik.monumentmod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.electronwill.nightconfig.core.Config;
import com.lorvivik.monumentmod.server.jwt.JoinJwtVerifier;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.Ed25519Signer;
import com.nimbusds.jose.jwk.Curve;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.OctetKeyPair;
import com.nimbusds.jose.jwk.gen.OctetKeyPairGenerator;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The join token checks, with tokens the stand-in service would never sign, under a key set served here. */
class JoinJwtVerifierTest {
    private static final String ISSUER = "https://issuer.test";
    /**
     * Counts every request to the key-set handler; the unknown-kid case compares it before and
     * after the refusal.
     */
    private static final AtomicInteger jwksFetches = new AtomicInteger();
    private static OctetKeyPair key;
    private static HttpServer jwks;

    @BeforeAll
    static void serveTheKeySet() throws Exception {
        key = new OctetKeyPairGenerator(Curve.Ed25519).keyID("k1").generate();
        byte[] body = new JWKSet(key.toPublicJWK()).toString().getBytes(StandardCharsets.UTF_8);
        jwks = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        jwks.createContext("/jwks.json", ex -> {
            jwksFetches.incrementAndGet();
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        jwks.start();
        loadConfig(jwks.getAddress().getPort());
    }

    private static void loadConfig(int jwksPort) {
        Config config = Config.inMemory();
        config.set("monument.jwksUrl", "http://127.0.0.1:" + jwksPort + "/jwks.json");
        config.set("monument.serverId", "srv-1");
        config.set("expected_issuer", ISSUER);
        MonumentConfig.SPEC.load(config);
    }

    @AfterAll
    static void stop() {
        jwks.stop(0);
    }

    private static String token(OctetKeyPair signer, Consumer<JWTClaimsSet.Builder> change) throws Exception {
        // Defaults: issuer, audience and server_id all match the loaded config, typ is join, and
        // there is a jti, a device id, username Steve and an expiry one minute ahead.
        JWTClaimsSet.Builder claims = new JWTClaimsSet.Builder()
                .issuer(ISSUER).subject("user-1").claim("monument_username", "Steve")
                .audience("srv-1").claim("server_id", "srv-1").claim("typ", "join")
                .jwtID("jti-1").claim("device_id", "device-1")
                .expirationTime(new Date(System.currentTimeMillis() + 60_000));
        // The change runs after the defaults, so it overrides or removes only the claims it names.
        change.accept(claims);
        // The header's kid comes from the signing key, so a different key that is also named k1
        // yields a token whose kid resolves but whose signature fails.
        SignedJWT jwt = new SignedJWT(new JWSHeader.Builder(JWSAlgorithm.EdDSA).keyID(signer.getKeyID()).build(), claims.build());
        jwt.sign(new Ed25519Signer(signer));
        return jwt.serialize();
    }

    private static String refusal(Consumer<JWTClaimsSet.Builder> change) throws Exception {
        return refusal(token(key, change), "Steve");
    }

    private static String refusal(String jwt, String minecraftName) {
        return assertThrows(IllegalStateException.class,
                () -> JoinJwtVerifier.get().verifyLocal(jwt, minecraftName, null)).getMessage();
    }

    @Test
    void acceptsWithinTheClockSkewAndFallsBackToSub() throws Exception {
        // Expired 5 seconds ago and still accepted, while the refusal test shows 11 seconds is
        // refused, so the allowed skew lies between the two. With monument_username removed, the
        // name falls back to sub, Steve, and the Minecraft name steve still matches it, so case is
        // ignored.
        String jwt = token(key, c -> c.expirationTime(new Date(System.currentTimeMillis() - 5_000))
                .claim("monument_username", null).subject("Steve"));
        JoinJwtVerifier.LocalResult r = JoinJwtVerifier.get().verifyLocal(jwt, "steve", null);
        assertEquals("srv-1 jti-1 device-1 Steve", r.serverId + " " + r.jti + " " + r.deviceId + " " + r.monumentUsername);
    }

    @Test
    void refusesEachBadTokenWithItsReason() throws Exception {
        OctetKeyPair otherSameKid = new OctetKeyPairGenerator(Curve.Ed25519).keyID("k1").generate();
        // The kid k1 is found among the served keys, but the key behind it is not the signer.
        assertEquals("Bad signature", refusal(token(otherSameKid, c -> {}), "Steve"));

        // An unknown kid causes exactly one extra key-set fetch before the refusal.
        int fetches = jwksFetches.get();
        OctetKeyPair unknown = new OctetKeyPairGenerator(Curve.Ed25519).keyID("k2").generate();
        assertEquals("Unknown kid", refusal(token(unknown, c -> {}), "Steve"));
        assertEquals(fetches + 1, jwksFetches.get());

        // Eleven seconds past expiry is beyond the skew accepted above.
        assertEquals("Token expired", refusal(c -> c.expirationTime(new Date(System.currentTimeMillis() - 11_000))));
        assertEquals("Bad iss", refusal(c -> c.issuer("https://other.test")));
        assertEquals("Bad typ", refusal(c -> c.claim("typ", "access")));
        assertEquals("Bad aud", refusal(c -> c.audience("srv-2")));
        assertEquals("server_id mismatch", refusal(c -> c.claim("server_id", "srv-2")));
        assertEquals("Missing jti", refusal(c -> c.jwtID(null)));
        assertEquals("Missing device_id", refusal(c -> c.claim("device_id", null)));
        // Every claim is valid; only the Minecraft name, Alex, differs from the token's Steve.
        assertEquals("Username mismatch", refusal(token(key, c -> {}), "Alex"));
    }

    @Test
    void aKeyEndpointThatNeverAnswersEndsInARefusal() throws Exception {
        OctetKeyPair unknown = new OctetKeyPairGenerator(Curve.Ed25519).keyID("k3").generate();
        // Connections wait in the backlog: accepted, and never answered.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            // A kid k3 is not in any fetched key set, so the verifier must fetch from the silent
            // socket, which accepts but never answers.
            loadConfig(silent.getLocalPort());
            // The refusal must arrive within 30 seconds, so the fetch has to give up on its own
            // and not hang; the message is still Unknown kid.
            assertEquals("Unknown kid", assertTimeoutPreemptively(Duration.ofSeconds(30), () -> refusal(token(unknown, c -> {}), "Steve")));
        } finally {
            // Runs even when the assertion fails, so the later tests in this class still fetch
            // from the real endpoint.
            loadConfig(jwks.getAddress().getPort());
        }
    }
}

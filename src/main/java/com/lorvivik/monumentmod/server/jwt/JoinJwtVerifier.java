/*
 * Checks a signed join token: its signature against a key looked up by key id in a JwksCache, then
 * its claims against this server's id, the configured issuer and the joining Minecraft name.
 * verifyLocal runs the checks in order and throws IllegalStateException with a short reason at the
 * first failure. On success it returns a LocalResult, which consumeAsync then hands to the remote
 * service, off the calling thread, to mark the token id as used.
 */
package com.lorvivik.monumentmod.server.jwt;

import com.lorvivik.monumentmod.MonumentConfig;
import com.lorvivik.monumentmod.MonumentMod;
import com.lorvivik.monumentmod.server.MonumentServerId;
import com.lorvivik.monumentmod.server.api.MonumentApiClient;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.Ed25519Verifier;
import com.nimbusds.jose.jwk.Curve;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.OctetKeyPair;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.server.MinecraftServer;

public class JoinJwtVerifier {
    private static final JoinJwtVerifier INSTANCE = new JoinJwtVerifier();
    public static JoinJwtVerifier get() { return INSTANCE; }

    public record VerifiedJoin(String deviceId, String monumentUsername) {}
    public static class LocalResult {
        public final String serverId;
        public final String jti;
        public final String deviceId;
        public final String monumentUsername;

        public LocalResult(String serverId, String jti, String deviceId, String monumentUsername) {
            this.serverId = serverId;
            this.jti = jti;
            this.deviceId = deviceId;
            this.monumentUsername = monumentUsername;
        }
    }

    /**
     * The shared instance holds this cache, so keys fetched for one join are reused by later joins
     * reached through get().
     */
    private final JwksCache jwks = new JwksCache();
    /**
     * Grace period for the expiry check: a token whose exp is up to ten seconds in the past is
     * still accepted.
     */
    private static final long CLOCK_SKEW_SECONDS = 10;

    /**
     * Returns null when the configured issuer is unset, blank or unreadable, which switches the
     * issuer equality check off.
     */
    private static String expectedIssuer() {
        try {
            String v = MonumentConfig.EXPECTED_ISSUER.get();
            if (v == null) return null;
            v = v.trim();
            return v.isEmpty() ? null : v;
        } catch (Exception e) {
            return null;
        }
    }

    private static void require(boolean ok, String msg) {
        if (!ok) throw new IllegalStateException(msg);
    }

    /**
     * Verifies the join token's signature and claims. May fetch the JWKS over HTTP
     * when the key cache is stale or the kid is unknown.
     */
    public LocalResult verifyLocal(String jwtString, String minecraftUsername, MinecraftServer server) throws Exception {
        SignedJWT jwt = SignedJWT.parse(jwtString);

        // 1) verify signature with JWKS
        JWSHeader hdr = jwt.getHeader();
        String kid = hdr.getKeyID();
        if (kid == null) throw new IllegalStateException("Missing kid");

        // A miss forces one refresh and a second lookup, so a key published within the ten-minute
        // cache window is still found.
        JWK jwk = jwks.getByKid(kid);
        if (jwk == null) {
            jwks.refresh();
            jwk = jwks.getByKid(kid);
            if (jwk == null) throw new IllegalStateException("Unknown kid");
        }

        // The cast throws ClassCastException for a key that is not an octet key pair, so such keys
        // fail by exception rather than with a message.
        OctetKeyPair okp = (OctetKeyPair) jwk.toPublicJWK();
        if (okp.getCurve() != Curve.Ed25519) throw new IllegalStateException("Wrong curve");

        require(jwt.verify(new Ed25519Verifier(okp)), "Bad signature");

        JWTClaimsSet claims = jwt.getJWTClaimsSet();

        // 2) serverId
        String serverId = MonumentServerId.get(server);
        // The placeholder CHANGE_ME, in any letter case, counts as an unset id.
        require(serverId != null && !serverId.isBlank() && !"CHANGE_ME".equalsIgnoreCase(serverId),
                "Missing server_id");

        // 3) exp
        Date exp = claims.getExpirationTime();
        require(exp != null, "Missing exp");
        long nowSec = Instant.now().getEpochSecond();
        // Compares whole seconds: with now at 1000, an exp of 990 passes and 989 fails.
        require((exp.getTime() / 1000L) >= (nowSec - CLOCK_SKEW_SECONDS), "Token expired");

        // 4) iss
        String iss = claims.getIssuer();
        String expectedIss = expectedIssuer();
        require(iss != null && !iss.isBlank(), "Missing iss");
        if (expectedIss != null) require(expectedIss.equals(iss), "Bad iss");

        // 5) typ
        String typ = claims.getStringClaim("typ");
        require("join".equals(typ), "Bad typ");

        // 6) aud
        List<String> aud = claims.getAudience();
        // The server id must appear both in aud and in the server_id claim below, so a token for
        // another server is refused either way.
        require(aud != null && aud.contains(serverId), "Bad aud");

        // 7) server_id claim
        String claimServerId = claims.getStringClaim("server_id");
        require(claimServerId != null && claimServerId.equals(serverId), "server_id mismatch");

        // 8) jti + device_id
        String jti = claims.getStringClaim("jti");
        String deviceId = claims.getStringClaim("device_id");
        require(jti != null && !jti.isBlank(), "Missing jti");
        require(deviceId != null && !deviceId.isBlank(), "Missing device_id");

        // 9) username binding
        String monumentUser = claims.getStringClaim("monument_username");
        // Falls back to the subject claim when monument_username is absent or blank.
        if (monumentUser == null || monumentUser.isBlank()) monumentUser = claims.getSubject();
        require(monumentUser != null && !monumentUser.isBlank(), "Missing username");
        // Case-insensitive, so the Minecraft name Steve matches a token username STEVE.
        if (!minecraftUsername.equalsIgnoreCase(monumentUser)) {
            throw new IllegalStateException("Username mismatch");
        }

        // These checks do not mark the jti as used. That happens only through
        // MonumentApiClient.consumeJoinJti, which the join packet calls afterwards.
        return new LocalResult(serverId, jti, deviceId, monumentUser);
    }

    /**
     * One-time consume of the token's jti; the blocking HTTP call runs on the common pool.
     */
    public static CompletableFuture<Boolean> consumeAsync(LocalResult r) {
        // Runs on the common pool because the HTTP call can block for seconds; when the call
        // throws, the future completes with false rather than exceptionally.
        return CompletableFuture.supplyAsync(() -> {
            try {
                return MonumentApiClient.consumeJoinJti(r.serverId, r.jti);
            } catch (Exception e) {
                MonumentMod.LOGGER.error("Consume failed", e);
                return false;
            }
        });
    }
}

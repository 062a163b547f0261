package standin.auth;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.Ed25519Signer;
import com.nimbusds.jose.jwk.Curve;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.OctetKeyPair;
import com.nimbusds.jose.jwk.gen.OctetKeyPairGenerator;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the Monument auth service, an outside sign-in service: device-code linking, sessions
 * with rotating refresh tokens, Ed25519-signed join tokens and their one-time consumption. In memory,
 * on 127.0.0.1; its issuer is its own origin. Start: {@code AuthService PORT [ACCESS_TOKEN_SECONDS]}.
 */
public final class AuthService {
    private static final String USER_CODE_CHARS = "BCDFGHJKLMNPQRSTVWXZ";

    private final HttpServer http;
    private final String issuer;
    private final long accessTtlSec;
    private final OctetKeyPair key;
    private final SecureRandom random = new SecureRandom();

    private static final class DeviceCode {
        final String userCode;
        final long expiresAtMs;
        String approvedFor;
        boolean consumed;

        DeviceCode(String userCode, long expiresAtMs) {
            this.userCode = userCode;
            this.expiresAtMs = expiresAtMs;
        }
    }

    private record Account(String userId, String deviceId, String username) {}

    private record Access(Account account, long expiresAtMs) {}

    private static final class Refusal extends RuntimeException {
        final int status;

        Refusal(int status, String detail) {
            super(detail);
            this.status = status;
        }
    }

    // One dispatcher thread serves every request, so these plain maps see one request at a time.
    private final Map<String, DeviceCode> deviceCodes = new HashMap<>();
    private final Map<String, String> deviceCodeByUserCode = new HashMap<>();
    private final Map<String, String> userIds = new HashMap<>();
    private final Map<String, Account> refreshTokens = new HashMap<>();
    private final Map<String, Access> accessTokens = new HashMap<>();
    private final Map<String, String> jtiServers = new HashMap<>();
    private final Set<String> consumedJtis = new HashSet<>();

    private AuthService(int port, long accessTtlSec) throws Exception {
        this.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        this.issuer = "http://127.0.0.1:" + http.getAddress().getPort();
        this.accessTtlSec = accessTtlSec;
        this.key = new OctetKeyPairGenerator(Curve.Ed25519).keyID(UUID.randomUUID().toString()).generate();
        http.createContext("/", this::handle);
        http.start();
    }

    /** Port 0 takes a free one; origin() tells which. */
    public static AuthService start(int port, long accessTtlSec) throws Exception {
        return new AuthService(port, accessTtlSec);
    }

    public static void main(String[] args) throws Exception {
        AuthService s = start(Integer.parseInt(args[0]), args.length > 1 ? Long.parseLong(args[1]) : 900);
        System.out.println("Auth service stand-in listening at " + s.origin() + " (api at " + s.origin() + "/api)");
    }

    public String origin() {
        return issuer;
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String out;
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JsonObject in = body.isBlank() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String bearer = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
            out = route(ex.getRequestMethod() + " " + ex.getRequestURI().getPath(), in, bearer);
        } catch (Refusal r) {
            status = r.status;
            out = detail(r.getMessage());
        } catch (Exception e) {
            status = 400;
            out = detail("bad request: " + e.getMessage());
        }
        byte[] bytes = out.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    private String route(String call, JsonObject in, String bearer) throws Exception {
        long now = System.currentTimeMillis();
        JsonObject o = new JsonObject();
        switch (call) {
            case "POST /api/device/code/start" -> {
                required(in, "device_pubkey_b64url");
                String deviceCode = token();
                String userCode = userCode();
                deviceCodes.put(deviceCode, new DeviceCode(userCode, now + 600_000));
                deviceCodeByUserCode.put(userCode, deviceCode);
                o.addProperty("device_code", deviceCode);
                o.addProperty("user_code", userCode);
                o.addProperty("verification_uri", issuer + "/device");
                o.addProperty("expires_in", 600);
                o.addProperty("interval", 2);
            }
            case "POST /api/device/code/approve" -> {
                DeviceCode c = deviceCodes.get(deviceCodeByUserCode.get(required(in, "user_code")));
                if (c == null || c.expiresAtMs < now) throw new Refusal(404, "unknown or expired user_code");
                c.approvedFor = required(in, "username");
                o.addProperty("status", "approved");
            }
            case "POST /api/device/code/poll" -> {
                DeviceCode c = deviceCodes.get(required(in, "device_code"));
                if (c == null) throw new Refusal(400, "invalid_device_code");
                if (c.consumed) throw new Refusal(400, "already_consumed");
                if (c.expiresAtMs < now) throw new Refusal(400, "expired_token");
                if (c.approvedFor == null) throw new Refusal(400, "authorization_pending");
                c.consumed = true;
                String userId = userIds.computeIfAbsent(c.approvedFor, u -> UUID.randomUUID().toString());
                Account account = new Account(userId, UUID.randomUUID().toString(), c.approvedFor);
                o = grant(account, now);
                o.addProperty("status", "approved");
                o.addProperty("device_id", account.deviceId());
            }
            case "POST /api/auth/refresh" -> {
                Account account = refreshTokens.remove(required(in, "refresh_token"));
                if (account == null) throw new Refusal(401, "invalid refresh token");
                o = grant(account, now);
            }
            case "GET /api/auth/session" -> {
                Account account = account(bearer, now);
                o.addProperty("user_id", account.userId());
                o.addProperty("device_id", account.deviceId());
                o.addProperty("username", account.username());
            }
            case "POST /api/join/token" -> {
                Account account = account(bearer, now);
                String serverId = required(in, "server_id");
                String jti = UUID.randomUUID().toString();
                JWTClaimsSet claims = new JWTClaimsSet.Builder()
                        .issuer(issuer)
                        .subject(account.userId())
                        .claim("monument_username", account.username())
                        .audience(List.of(serverId))
                        .claim("server_id", serverId)
                        .claim("typ", "join")
                        .jwtID(jti)
                        .claim("device_id", account.deviceId())
                        .issueTime(new Date(now))
                        .expirationTime(new Date(now + 60_000))
                        .build();
                SignedJWT jwt = new SignedJWT(new JWSHeader.Builder(JWSAlgorithm.EdDSA).keyID(key.getKeyID()).build(), claims);
                jwt.sign(new Ed25519Signer(key));
                jtiServers.put(jti, serverId);
                o.addProperty("join_token", jwt.serialize());
            }
            case "POST /api/join/consume" -> {
                String jti = required(in, "jti");
                if (!required(in, "server_id").equals(jtiServers.get(jti))) throw new Refusal(404, "unknown jti");
                if (!consumedJtis.add(jti)) throw new Refusal(409, "jti already consumed");
                o.addProperty("status", "consumed");
            }
            case "GET /jwks.json" -> {
                return new JWKSet(key.toPublicJWK()).toString();
            }
            default -> throw new Refusal(404, "no route for " + call);
        }
        return o.toString();
    }

    /** A new access token and a new refresh token for the account. */
    private JsonObject grant(Account account, long now) {
        String access = token();
        String refresh = token();
        accessTokens.put(access, new Access(account, now + accessTtlSec * 1000));
        refreshTokens.put(refresh, account);
        JsonObject o = new JsonObject();
        o.addProperty("access_token", access);
        o.addProperty("refresh_token", refresh);
        o.addProperty("expires_in", accessTtlSec);
        return o;
    }

    private Account account(String bearer, long now) {
        Access a = bearer == null ? null : accessTokens.get(bearer);
        if (a == null || a.expiresAtMs() < now) throw new Refusal(401, "invalid or expired access token");
        return a.account();
    }

    private static String required(JsonObject in, String field) {
        if (!in.has(field) || in.get(field).isJsonNull() || in.get(field).getAsString().isBlank()) {
            throw new Refusal(400, "missing " + field);
        }
        return in.get(field).getAsString();
    }

    private String token() {
        byte[] b = new byte[32];
        random.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private String userCode() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            if (i == 4) sb.append('-');
            sb.append(USER_CODE_CHARS.charAt(random.nextInt(USER_CODE_CHARS.length())));
        }
        return sb.toString();
    }

    private static String detail(String detail) {
        JsonObject o = new JsonObject();
        o.addProperty("detail", detail);
        return o.toString();
    }
}

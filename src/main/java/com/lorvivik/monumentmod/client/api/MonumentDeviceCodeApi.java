/*
 * Client for the device-code linking flow of the Monument auth service. start() registers the
 * device public key and returns the codes and timing the user needs. The caller then calls poll()
 * with the device code until it receives a PollApproved, carrying the device id, access token and
 * refresh token, instead of a status string. Both calls POST JSON to the configured base URL, with
 * trailing slashes stripped and a 5-second connect timeout.
 */
package com.lorvivik.monumentmod.client.api;

import com.lorvivik.monumentmod.MonumentConfig;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.List;

public final class MonumentDeviceCodeApi {

    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5))
            .build();

    /**
     * Cookie name read from Set-Cookie when an approved poll reply has no usable refresh_token in
     * its JSON body.
     */
    private static final String REFRESH_COOKIE = "monument_rt";

    public record StartResp(
            String deviceCode,
            String userCode,
            String verificationUri,
            int expiresIn,
            int interval
    ) {}

    public record PollApproved(
            String deviceId,
            String accessToken,
            long expiresIn,
            String refreshToken
    ) {}

    private static String base() {
        return MonumentConfig.BASE_URL.get().replaceAll("/+$", "");
    }

    /**
     * Start device-code authorization.
     */
    public static StartResp start(String devicePubkeyB64Url, String deviceName) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("device_pubkey_b64url", devicePubkeyB64Url);
        // device_name is left out entirely when it is null or blank, rather than sent empty.
        if (deviceName != null && !deviceName.isBlank()) {
            body.addProperty("device_name", deviceName);
        }

        HttpRequest req = HttpRequest.newBuilder()
                .uri(URI.create(base() + "/device/code/start"))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                .build();

        HttpResponse<String> resp = HTTP.send(req, HttpResponse.BodyHandlers.ofString());
        if (resp.statusCode() != 200) {
            throw new RuntimeException("device code start failed: " + resp.statusCode() + " " + resp.body());
        }

        // If the reply lacks any of the five fields, Gson's get returns null for it and the
        // following getAs call throws.
        JsonObject o = JsonParser.parseString(resp.body()).getAsJsonObject();
        return new StartResp(
                o.get("device_code").getAsString(),
                o.get("user_code").getAsString(),
                o.get("verification_uri").getAsString(),
                o.get("expires_in").getAsInt(),
                o.get("interval").getAsInt()
        );
    }

    /**
     * Poll for approval.
     *
     * Returns the status string (or an error detail) while not approved,
     * or a PollApproved once the device has been approved.
     */
    public static Object poll(String deviceCode) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("device_code", deviceCode);

        HttpRequest req = HttpRequest.newBuilder()
                .uri(URI.create(base() + "/device/code/poll"))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                .build();

        HttpResponse<String> resp = HTTP.send(req, HttpResponse.BodyHandlers.ofString());

        // Only the status, the header names and the body length are printed, never the body or the
        // header values.
        System.out.println("[MONUMENT-POLL] status=" + resp.statusCode());
        System.out.println("[MONUMENT-POLL] headers=" + resp.headers().map().keySet());
        System.out.println("[MONUMENT-POLL] bodyLength=" + resp.body().length());

        // IMPORTANT: don't require 2xx here.
        if (resp.statusCode() == 400) {
            // try to pull detail, but don't hard fail if not JSON
            String detail = "";
            try {
                // A body without detail makes get return null, so this line throws. The catch then
                // leaves detail empty, and "error" is returned.
                detail = JsonParser.parseString(resp.body()).getAsJsonObject().get("detail").getAsString();
            } catch (Exception ignored) {}
            return detail.isBlank() ? "error" : detail;
        }

        // Every other non-200 code lands here, including other 2xx codes such as 204. A string
        // detail is returned as is, an array detail becomes validation_error, and anything else
        // becomes http_<code>; for example, 503 with an HTML body returns "http_503".
        if (resp.statusCode() != 200) {
            // last resort: maybe it's JSON error
            try {
                JsonElement el = JsonParser.parseString(resp.body());
                if (el.isJsonObject()) {
                    JsonObject o = el.getAsJsonObject();
                    if (o.has("detail")) {
                        JsonElement d = o.get("detail");
                        if (d.isJsonPrimitive()) return d.getAsString();
                        if (d.isJsonArray()) return "validation_error";
                    }
                }
            } catch (Exception ignored) {}
            return "http_" + resp.statusCode();
        }

        JsonObject o = JsonParser.parseString(resp.body()).getAsJsonObject();
        String status = o.get("status").getAsString();
        // Callers tell the outcomes apart with instanceof: every result that is not approved,
        // whether a service status or an error label, is a String.
        if (!"approved".equals(status)) return status;

        String refreshToken = null;

        // 1) JSON body (optional)
        if (o.has("refresh_token") && !o.get("refresh_token").isJsonNull()) {
            // A refresh_token that is not a string, or is blank, is skipped so that the cookie
            // fallback runs.
            try {
                String rt = o.get("refresh_token").getAsString();
                if (rt != null && !rt.isBlank()) refreshToken = rt;
            } catch (Exception ignored) {}
        }

        // 2) Set-Cookie header fallback
        if (refreshToken == null) {
            refreshToken = extractCookie(resp, REFRESH_COOKIE);
        }

        if (refreshToken == null || refreshToken.isBlank()) {
            throw new RuntimeException("device code approved but missing refresh token (json+cookie). body=" + resp.body());
        }

        // An approved reply must contain device_id, access_token and expires_in, or this throws.
        return new PollApproved(
                o.get("device_id").getAsString(),
                o.get("access_token").getAsString(),
                o.get("expires_in").getAsLong(),
                refreshToken
        );
    }


    /**
     * Takes the first Set-Cookie header whose name matches exactly and returns its value up to the
     * first semicolon, trimmed; "monument_rt=abc; Path=/" gives "abc". The header lookup ignores
     * case. A matching cookie with an empty value returns null rather than searching further.
     */
    private static String extractCookie(HttpResponse<?> resp, String cookieName) {
        List<String> setCookies = resp.headers().allValues("set-cookie");
        if (setCookies == null || setCookies.isEmpty()) return null;

        for (String sc : setCookies) {
            if (sc == null) continue;

            int eq = sc.indexOf('=');
            if (eq <= 0) continue;

            String name = sc.substring(0, eq).trim();
            if (!cookieName.equals(name)) continue;

            int semi = sc.indexOf(';', eq + 1);
            String value = (semi > 0) ? sc.substring(eq + 1, semi) : sc.substring(eq + 1);
            value = value.trim();
            return value.isEmpty() ? null : value;
        }
        return null;
    }

    private MonumentDeviceCodeApi() {}
}

/*
 * Singleton holding the client's Monument login state. The access token and its expiry live only
 * in memory, while the refresh token, device id and Monument username persist to
 * config/monument_auth.json. The instance loads that file when it is constructed and rewrites it
 * after each session change. tryStartAuth ties the pieces together: it needs a server id,
 * validates the session against /auth/session (refreshing an expired access token), checks that
 * the usernames match, then mints a join token asynchronously and sends it to the server in a
 * JoinTokenLoginPacket.
 */
package com.lorvivik.monumentmod.client.auth;

import com.lorvivik.monumentmod.MonumentConfig;
import com.lorvivik.monumentmod.MonumentMod;
import com.lorvivik.monumentmod.client.api.MonumentAuthApi;
import com.lorvivik.monumentmod.client.api.MonumentClientApi;
import com.lorvivik.monumentmod.net.MonumentNet;
import com.lorvivik.monumentmod.net.packet.JoinTokenLoginPacket;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public class ClientAuthManager {

    private static final ClientAuthManager INSTANCE = new ClientAuthManager();
    public static ClientAuthManager get() { return INSTANCE; }

    private static final String FILE_NAME = "monument_auth.json";
    private String accessToken = null;
    private String refreshToken = null;
    private String deviceId = null;
    /**
     * Wall-clock milliseconds after which the access token counts as expired; 0 means there is no
     * live session.
     */
    private long accessExpEpochMs = 0;

    /**
     * Marked volatile because this field is also read and written outside the instance lock, for
     * example through getMonumentUsername and setMonumentUsername.
     */
    private volatile String monumentUsername;

    public void setMonumentUsername(String name) {
        this.monumentUsername = name;
    }

    public String getMonumentUsername() {
        return monumentUsername;
    }

    private ClientAuthManager() {
        load();
    }

    /**
     * Static and volatile so the async join task sees the latest value. The task reads it when it
     * runs, not at the moment tryStartAuth was called.
     */
    private static volatile String serverId;

    public void setServerId(String serverId) {
        // Null or blank ids are ignored, and the previously stored id stays in place.
        if (serverId == null || serverId.isBlank()) return;
        ClientAuthManager.serverId = serverId;
    }

    public String getServerId() {
        return serverId;
    }

    public boolean hasServerId() {
        return serverId != null && !serverId.isBlank();
    }

    /**
     * The checks run on the calling thread and throw IllegalStateException in this order: missing
     * server id, failed validation (which may make blocking network calls while holding the lock),
     * username mismatch. Failures in the async part are only logged, so callers never see them.
     */
    public void tryStartAuth() {
        // Proceed only with a server id, a valid session and a matching username.
        if (!hasServerId()) {
            throw new IllegalStateException("Server ID not received yet");
        }
        if (!validateSessionBlocking()) {
            throw new IllegalStateException("Not logged in / session invalid");
        }
        if (!minecraftUsernameMatchesMonument()) {
            throw new IllegalStateException("Minecraft username does not match Monument username");
        }

        // Runs on the executor that Util.m_183991_ returns. Here getValidAccessTokenBlocking
        // normally returns the token that validation just obtained, unless it has expired in
        // between.
        CompletableFuture.runAsync(() -> {
            try {
                // mint a join token and send it to the server
                String token = getValidAccessTokenBlocking();
                String mcUuid = Minecraft.m_91087_().m_91094_().m_92545_();
                String joinJwt = MonumentClientApi.mintJoinToken(token, mcUuid, serverId);
                MonumentNet.CHANNEL.sendToServer(
                        new JoinTokenLoginPacket(joinJwt)
                );
            } catch (Exception e) {
                MonumentMod.LOGGER.error("Monument: failed auth: {}", e.getMessage());
            }
        }, Util.m_183991_());
    }

    private static String base() {
        return MonumentConfig.BASE_URL.get().replaceAll("/+$", "");
    }

    private static Path authFile() {
        Path cfg = Minecraft.m_91087_().f_91069_.toPath().resolve("config");
        return cfg.resolve(FILE_NAME);
    }

    /**
     * Only an unexpired in-memory token counts. After a restart this is false until a refresh,
     * because load never restores the access token.
     */
    public synchronized boolean hasSession() {
        return accessToken != null && !accessToken.isBlank() && System.currentTimeMillis() < accessExpEpochMs;
    }

    public String getUsername() {
        return monumentUsername;
    }

    /**
     * A device counts as linked when both the refresh token and the device id are non-blank,
     * whatever state the access token is in.
     */
    public synchronized boolean hasLinkedDevice() {
        return refreshToken != null && !refreshToken.isBlank()
                && deviceId != null && !deviceId.isBlank();
    }

    public synchronized String getAccessToken() { return accessToken; }
    public synchronized String getRefreshToken() { return refreshToken; }
    public synchronized String getDeviceId() { return deviceId; }

    /**
     * Wipes all state, the username included, and deletes the stored file; a failed deletion is
     * ignored.
     */
    public synchronized void clearSession() {
        accessToken = null;
        refreshToken = null;
        deviceId = null;
        accessExpEpochMs = 0L;
        monumentUsername = null;
        try { Files.deleteIfExists(authFile()); } catch (Exception ignored) {}
    }

    /**
     * An expiresInSec of 900 sets the expiry 900000 ms from now. The username is left unchanged.
     */
    public synchronized void setSession(String deviceId, String accessToken, long expiresInSec, String refreshToken) {
        this.deviceId = deviceId;
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.accessExpEpochMs = System.currentTimeMillis() + (expiresInSec * 1000L);
        save();
    }

    /**
     * Ensure we have a fresh access token.
     * Uses refresh_token -> access_token + rotated refresh_token.
     */
    public synchronized String getValidAccessTokenBlocking() throws Exception {
        // The whole refresh runs under the instance lock, so hasSession and other synchronized
        // calls, such as the title-screen overlay's, wait until it returns.
        if (hasSession()) return accessToken;
        if (!hasLinkedDevice()) throw new IllegalStateException("No linked device session (missing refresh token/deviceId)");

        // A failed refresh propagates before any field changes. On success, the rotated refresh
        // token replaces the old one and save writes it, so a restart uses the new token.
        var r = MonumentAuthApi.refresh(base(), refreshToken);
        this.accessToken = r.accessToken();
        this.refreshToken = r.refreshToken(); // rotate
        this.accessExpEpochMs = System.currentTimeMillis() + (r.expiresInSec() * 1000L);
        save();
        return accessToken;
    }

    /** Validate by calling /auth/session */
    public synchronized boolean validateSessionBlocking() {
        // Returns false without any network call when there is neither a live token nor a linked
        // device.
        if (!hasSession() && !hasLinkedDevice()) return false;
        try {
            String token = getValidAccessTokenBlocking();
            var st = MonumentAuthApi.session(base(), token);

            System.out.println("[MONUMENT] validate: /auth/session ok=" + st.ok()
                    + " userId=" + st.userId()
                    + " deviceId=" + st.deviceId()
                    + " username=" + st.username());

            // A session reply that is not ok drops the whole link and deletes the file.
            if (!st.ok()) {
                clearSession();
                return false;
            }

            if (st.username() != null && !st.username().isBlank()) {
                this.monumentUsername = st.username();
                save(); // persist so the name is known without a refresh next time
            } else {
                System.out.println("[MONUMENT] validate: username missing from /auth/session response");
            }

            return true;
        } catch (Exception e) {
            System.out.println("[MONUMENT] validate: exception " + e);
            // A network failure or timeout keeps the link; other failures, such as a refused
            // refresh, clear it.
            if (!(e instanceof IOException)) clearSession();
            return false;
        }
    }

    /**
     * Exact, case-sensitive comparison: a Monument name "steve" fails against Minecraft "Steve",
     * and a missing Monument username always fails.
     */
    public boolean minecraftUsernameMatchesMonument() {
        String monument = getMonumentUsername();
        if (monument == null || monument.isBlank()) {
            return false;
        }

        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.m_91094_() == null) {
            return false;
        }

        String mcName = mc.m_91094_().m_92546_(); // vanilla username
        if (mcName == null) {
            return false;
        }

        // Strict match: Monument username must equal MC username
        return mcName.equals(monument);
    }

    /**
     * Returns null when either the Minecraft object or its m_91094_ result is null.
     */
    public String getMinecraftUsername() {
        Minecraft mc = Minecraft.m_91087_();
        return mc != null && mc.m_91094_() != null
                ? mc.m_91094_().m_92546_()
                : null;
    }


    /**
     * Discards any stored access token and expiry, and turns blank strings back into null, undoing
     * the "" that save writes for null. Any exception while reading or parsing the file clears the
     * session and deletes the file.
     */
    private synchronized void load() {
        try {
            Path p = authFile();
            if (!Files.exists(p)) return;

            var o = JsonParser.parseString(Files.readString(p)).getAsJsonObject();

            // IMPORTANT: don't trust access token from disk
            this.accessToken = null;
            this.accessExpEpochMs = 0L;

            this.refreshToken = getStr(o, "refreshToken");
            this.deviceId = getStr(o, "deviceId");
            this.monumentUsername = getStr(o, "monumentUsername");

            if (accessToken != null && accessToken.isBlank()) accessToken = null;
            if (refreshToken != null && refreshToken.isBlank()) refreshToken = null;
            if (deviceId != null && deviceId.isBlank()) deviceId = null;
            if (monumentUsername != null && monumentUsername.isBlank()) monumentUsername = null;
        } catch (Exception ignored) {
            clearSession();
        }
    }

    public void openLoginScreen(Screen parent) {
        Minecraft.m_91087_().m_91152_(
                new MonumentLoginScreen(parent)
        );
    }

    /**
     * Rewrites the whole file each time, always storing the access token as empty and the expiry
     * as 0. Owner-only permissions apply only where the filesystem supports POSIX attributes. Any
     * write failure is ignored, which leaves the state held only in memory.
     */
    private synchronized void save() {
        try {
            Path p = authFile();
            Files.createDirectories(p.getParent());

            var o = new JsonObject();

            // the access token is never persisted; the field is written empty
            o.addProperty("accessToken", "");
            o.addProperty("refreshToken", refreshToken == null ? "" : refreshToken);
            o.addProperty("deviceId", deviceId == null ? "" : deviceId);
            o.addProperty("accessExpEpochMs", 0L);

            o.addProperty("monumentUsername", monumentUsername == null ? "" : monumentUsername);

            Files.writeString(p, o.toString());

            try {
                Set<PosixFilePermission> perms = PosixFilePermissions.fromString("rw-------");
                Files.setPosixFilePermissions(p, perms);
            } catch (Exception ignored) {}
        } catch (Exception ignored) {}
    }

    /**
     * Throws when the key holds a value that is not a string, such as an object or JSON null; load
     * turns that into a cleared session.
     */
    private static String getStr(JsonObject o, String k) {
        return o.has(k) ? o.get(k).getAsString() : null;
    }
}

/*
 * Links a device for Steve directly through the auth service's HTTP calls (start, approve, poll),
 * writes the result into the saved auth file with an access expiry of Long.MAX_VALUE, and starts
 * the game from that file. The ordered tests then check what a restart restores, that a failed
 * session check keeps the link, that a later check rotates the refresh token, and that unlinking
 * removes everything. refreshToken and deviceId keep the first issued values so later tests can
 * compare against them.
 */
package com.lorvivik.monumentmod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.electronwill.nightconfig.toml.TomlParser;
import com.google.gson.JsonObject;
import com.lorvivik.monumentmod.client.auth.ClientAuthManager;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import standin.auth.AuthService;

/** Jobs 8, 6 and 7: the game restarts with a device Steve linked in an earlier run; an outage keeps the link. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SessionRestoreTest {
    private static AuthService service;
    private static Path game;
    private static String refreshToken;
    private static String deviceId;
    private final ClientAuthManager auth = ClientAuthManager.get();

    @BeforeAll
    static void start() throws Exception {
        service = AuthService.start(0, 900);
        String api = service.origin() + "/api";
        JsonObject code = Game.parse(Game.post(api + "/device/code/start", Game.json("device_pubkey_b64url", "key")));
        Game.post(api + "/device/code/approve", Game.json("user_code", code.get("user_code").getAsString(), "username", "Steve"));
        // Polled once right after approval, so this single answer already carries the tokens and
        // the device id.
        JsonObject linked = Game.parse(Game.post(api + "/device/code/poll", Game.json("device_code", code.get("device_code").getAsString())));
        refreshToken = linked.get("refresh_token").getAsString();
        deviceId = linked.get("device_id").getAsString();

        JsonObject saved = Game.json("accessToken", linked.get("access_token").getAsString(), "refreshToken", refreshToken,
                "deviceId", deviceId, "monumentUsername", "Steve");
        // A far-future expiry, yet test 1 shows the access token is still not restored from the
        // file.
        saved.addProperty("accessExpEpochMs", Long.MAX_VALUE);
        game = Game.start("Steve", Game.toml(service.origin()), saved.toString());
    }

    @AfterAll
    static void stop() {
        service.stop();
    }

    @Test
    @Order(1)
    void restartReadsTheLinkBackButNeverTheAccessToken() throws Exception {
        // Having a refresh token without an access token shows the orange
        // linked-but-not-authenticated line.
        assertTrue(Game.run("screen").contains("text \"Monument: linked (not authenticated)\" at 8,8 #FFFFAA00"));
        // Of the saved fields, only the refresh token, device id and username are read back.
        assertNull(auth.getAccessToken());
        assertEquals(refreshToken, auth.getRefreshToken());
        assertEquals(deviceId, auth.getDeviceId());
        assertEquals("Steve", auth.getMonumentUsername());
    }

    @Test
    @Order(2)
    void anOutageDuringTheSessionCheckKeepsTheLink() throws Exception {
        int closedPort;
        // Binding port 0 and then closing the socket leaves a port with nothing listening, so
        // requests to it fail to connect.
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        // The reloaded config points the base URL, key set and issuer at that dead port.
        MonumentConfig.SPEC.load(new TomlParser().parse(Game.toml("http://127.0.0.1:" + closedPort)));
        Game.run("click Authenticate");
        // The failed check shows the invalid-session message but keeps both the refresh token and
        // the saved file.
        Game.await("Linked, but session is invalid.", "screen");
        assertEquals(refreshToken, auth.getRefreshToken());
        assertTrue(Files.exists(game.resolve("config/monument_auth.json")));
        Game.run("click Back");
        // Puts the service's URLs back for the following tests.
        MonumentConfig.SPEC.load(new TomlParser().parse(Game.toml(service.origin())));
    }

    @Test
    @Order(3)
    void sessionCheckRefreshesWithARotatedRefreshToken() throws Exception {
        Game.run("click Authenticate");
        // Authenticate now reaches the service, and its refresh hands back a new refresh token,
        // which is kept in memory and in the file.
        Game.await("text \"Authenticated.\"", "screen");
        assertNotEquals(refreshToken, auth.getRefreshToken());
        assertTrue(Files.readString(game.resolve("config/monument_auth.json")).contains(auth.getRefreshToken()));
        String refresh = service.origin() + "/api/auth/refresh";
        // After rotation, the first refresh token is refused with 401.
        assertEquals(401, Game.post(refresh, Game.json("refresh_token", refreshToken)).statusCode());
    }

    @Test
    @Order(4)
    void unlinkClearsTheSessionAndItsFile() throws Exception {
        // Unlinking removes the device from memory and deletes the saved file.
        assertTrue(Game.run("click Unlink this device").contains("text \"Device unlinked.\""));
        assertFalse(auth.hasLinkedDevice());
        assertFalse(Files.exists(game.resolve("config/monument_auth.json")));
    }
}

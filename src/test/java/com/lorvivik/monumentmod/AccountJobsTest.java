/*
 * Drives one game session through device linking and then joining, in the order @Order sets: a
 * link refused for the wrong account, opening the portal, a link that succeeds, a join whose token
 * the server accepts, and a replayed token. The static service, game folder and captured output
 * are shared, and each test starts from the screen the previous one left, so no test can run alone
 * or in another order. Linking and login finish in the background, so results are read through
 * Game.await, which polls the screen or the player output.
 */
package com.lorvivik.monumentmod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorvivik.monumentmod.client.api.MonumentClientApi;
import com.lorvivik.monumentmod.client.auth.ClientAuthManager;
import com.lorvivik.monumentmod.net.MonumentNet;
import com.lorvivik.monumentmod.net.packet.JoinTokenLoginPacket;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import standin.auth.AuthService;

/** Jobs 4, 5, 9 and 10: Steve links this game on the auth service stand-in, then joins a world. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AccountJobsTest {
    /**
     * Collects everything printed once start swaps System.out; test 2 finds the browser line here.
     * It is never reset, so checks look for their text anywhere in the whole run's output.
     */
    private static final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private static AuthService service;
    private static Path game;
    private final ClientAuthManager auth = ClientAuthManager.get();

    @BeforeAll
    static void start() throws Exception {
        // Swapped before the game starts, so every later print from the game lands in the buffer.
        System.setOut(new PrintStream(printed, true));
        service = AuthService.start(0, 900);
        // No auth JSON is passed, so the game starts with no linked device; Game.toml points the
        // base URL, the key set and the expected issuer at this service.
        game = Game.start("Steve", Game.toml(service.origin()), null);
        // Leaves the game on the auth screen, where the first tests click their buttons.
        Game.run("click Authenticate");
    }

    @AfterAll
    static void stop() {
        service.stop();
    }

    private static String shownUserCode() throws Exception {
        // Waits until the prompt is on screen, then takes the first quoted text that is two
        // four-letter groups of the letters B to Z joined by a dash, e.g. text "BCDF-GHJK" gives
        // BCDF-GHJK.
        Matcher m = Pattern.compile("text \"([B-Z]{4}-[B-Z]{4})\"").matcher(Game.await("Enter this code in the portal:", "screen"));
        assertTrue(m.find());
        return m.group(1);
    }

    /** The portal's step: the user enters the code while signed in as this account. */
    private static void approve(String userCode, String username) throws Exception {
        String url = service.origin() + "/api/device/code/approve";
        // Only the approval call itself must answer 200; how the game reacts is checked afterwards
        // by polling the screen.
        assertEquals(200, Game.post(url, Game.json("user_code", userCode, "username", username)).statusCode());
    }

    @Test
    @Order(1)
    void anotherAccountsApprovalIsRefusedAndLoggedOut() throws Exception {
        Game.run("click Link this device");
        // The game runs as Steve but the code is approved for Alex, so the client refuses the link
        // once its poll sees the approval.
        approve(shownUserCode(), "Alex");
        Game.await("Minecraft username 'Steve' does not match Monument username 'Alex'. Logged out.", "screen");
        // The refusal logs out completely: no linked device is left, and no saved auth file
        // either.
        assertFalse(auth.hasLinkedDevice());
        assertFalse(Files.exists(game.resolve("config/monument_auth.json")));
    }

    @Test
    @Order(2)
    void openVerificationPageOpensThePortalWithTheUserCode() throws Exception {
        // Link is clicked again because test 1 logged out; the code shown now is the one the
        // browser line must carry.
        Game.run("click Link this device");
        String code = shownUserCode();
        Game.run("click Open verification page");
        assertTrue(printed.toString().contains("[browser] open https://portal.example/login.html?device=1&code=" + code));
    }

    @Test
    @Order(3)
    void linkThisDeviceStoresAndValidatesTheSession() throws Exception {
        // There is no new click: the code from test 2's attempt is still on screen, and this time
        // it is approved for the matching account.
        approve(shownUserCode(), "Steve");
        Game.await("text \"Authenticated.\"", "screen");
        assertTrue(auth.hasSession());
        assertEquals("Steve", auth.getMonumentUsername());
        assertTrue(Files.exists(game.resolve("config/monument_device_key.json")));
        String saved = Files.readString(game.resolve("config/monument_auth.json"));
        // The saved file must hold the refresh token and must not hold the access token.
        assertTrue(saved.contains(auth.getRefreshToken()) && !saved.contains(auth.getAccessToken()), saved);
    }

    @Test
    @Order(4)
    void joinTokenMintedByTheClientIsVerifiedAndConsumedByTheServer() throws Exception {
        Game.run("click Back");
        Game.run("join");
        // Login is verified in the background, so the test ticks and reads the player until the
        // authed flag shows up in its data.
        Game.await("monument_authed=1", "tick", "player");
        assertEquals("persistent data: {monument_authed=1, monument_device_id=" + auth.getDeviceId()
                + ", monument_username=Steve}\neffects: []", Game.run("player"));
        assertEquals("chat hi: allowed", Game.run("do chat hi"));
        // The id in the world's file must equal the id the client received from the server, which
        // is the id the join token was minted for.
        String worldId = Files.readString(game.resolve("world/monument_server_id.txt")).trim();
        assertEquals(worldId, auth.getServerId());
    }

    @Test
    @Order(5)
    void aReplayedJoinTokenDisconnectsThePlayer() throws Exception {
        String uuid = Minecraft.m_91087_().m_91094_().m_92545_();
        String token = MonumentClientApi.mintJoinToken(auth.getAccessToken(), uuid, auth.getServerId());
        // The same token is sent twice to a player who is already authed from test 4. The player
        // must end up disconnected, so a token id that has been used once must not pass again.
        MonumentNet.CHANNEL.sendToServer(new JoinTokenLoginPacket(token));
        MonumentNet.CHANNEL.sendToServer(new JoinTokenLoginPacket(token));
        Game.await("disconnected: Monument authentication required", "tick", "player");
    }
}

/*
 * Starts one game with no saved session and a base URL on loopback port 9, sets
 * ClientAuthManager's session directly, and reads the drawn title screen. After each test the
 * session is cleared and a new title screen is queued through execute, so every test begins
 * unlinked on a fresh title screen.
 */
package com.lorvivik.monumentmod;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorvivik.monumentmod.client.auth.ClientAuthManager;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs 2 and 3: the status line and the buttons the mod puts on the title screen. */
class TitleScreenTest {
    private static Path game;
    private final ClientAuthManager auth = ClientAuthManager.get();

    @BeforeAll
    static void start() throws Exception {
        game = Game.start("Steve", "[monument]\nbaseUrl = \"http://127.0.0.1:9/api\"\n", null);
    }

    @AfterEach
    void backToANewTitleScreen() throws Exception {
        auth.clearSession();
        Minecraft.m_91087_().execute(() -> Minecraft.m_91087_().m_91152_(new TitleScreen()));
    }

    @Test
    void statusLineShowsTheSessionOnTheTitleScreenOnly() throws Exception {
        String red = Game.run("screen");
        // Unlinked: a dark box sits behind a red status line at 8,8.
        assertTrue(red.contains("fill 4,4 to 132,21 #A0000000\n  text \"Monument: not linked\" at 8,8 #FFFF5555"), red);

        // A session whose third argument is 0 counts as linked but not authenticated and is drawn
        // in orange.
        auth.setSession("device-1", "access", 0, "refresh");
        assertTrue(Game.run("screen").contains("text \"Monument: linked (not authenticated)\" at 8,8 #FFFFAA00"));

        // With 3600 the line turns green as authenticated, and once a username is set the line
        // shows the name instead.
        auth.setSession("device-1", "access", 3600, "refresh");
        assertTrue(Game.run("screen").contains("text \"Monument: authenticated\" at 8,8 #FF55FF55"));
        auth.setMonumentUsername("Steve");
        assertTrue(Game.run("screen").contains("text \"Monument: Steve\" at 8,8 #FF55FF55"));

        auth.clearSession();
        // The status line is drawn on the title screen only, so the auth screen opened by the
        // click lacks it.
        assertFalse(Game.run("click Authenticate").contains("Monument: not linked"));
    }

    @Test
    void authenticateReplacesMultiplayerAndLogOutReplacesRealms() throws Exception {
        String title = Game.run("screen");
        // With no session, Authenticate takes Multiplayer's place at 113,132 and Multiplayer is
        // hidden.
        assertTrue(title.contains("button [Authenticate] at 113,132 200x20 active"), title);
        assertFalse(title.contains("[Multiplayer]"));
        assertTrue(Game.run("click Authenticate").contains("button [Link this device]"));

        auth.setSession("device-1", "access", 3600, "refresh");
        // setSession writes the auth file straight away.
        assertTrue(Files.exists(game.resolve("config/monument_auth.json")));
        String authed = Game.run("click Back");
        // With a session, Multiplayer comes back and Log out takes the Realms button's place at
        // 113,156.
        assertTrue(authed.contains("button [Log out] at 113,156 200x20 active"), authed);
        assertTrue(authed.contains("[Multiplayer]"));
        assertFalse(authed.contains("[Minecraft Realms]"));

        assertTrue(Game.run("click Log out").contains("button [Authenticate]"));
        assertFalse(auth.hasLinkedDevice());
        // Log out clears the link and deletes the saved file, and the title screen shows
        // Authenticate again.
        assertFalse(Files.exists(game.resolve("config/monument_auth.json")));
    }

    @Test
    void fallbackButtonsWhenTheVanillaOnesAreMissing() throws Exception {
        String title = showTitleScreenWithoutVanillaButtons();
        // When the vanilla buttons are missing, the mod's button is placed at 113,180 instead.
        assertTrue(title.contains("button [Authenticate] at 113,180 200x20 active"), title);
        assertTrue(Game.run("click Authenticate").contains("button [Link this device]"));

        auth.setSession("device-1", "access", 3600, "refresh");
        assertTrue(showTitleScreenWithoutVanillaButtons().contains("button [Log out] at 113,180 200x20 active"));
        assertTrue(Game.run("click Log out").contains("button [Authenticate]"));
        assertFalse(auth.hasLinkedDevice());
    }

    private static String showTitleScreenWithoutVanillaButtons() throws Exception {
        // The subclass overrides m_7856_ with an empty body, and the mod's buttons must still
        // appear at the fallback position.
        Minecraft.m_91087_().execute(() -> Minecraft.m_91087_().m_91152_(new TitleScreen() {
            @Override
            protected void m_7856_() {}
        }));
        return Game.run("screen");
    }
}

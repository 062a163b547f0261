/*
 * Rewrites the title screen's buttons after the screen is built, depending on whether
 * ClientAuthManager reports a session. Without a session, the button labelled Multiplayer is
 * replaced by an Authenticate button that opens MonumentLoginScreen with the title screen as its
 * parent. With a session, the button labelled Minecraft Realms is replaced by a Log out button
 * that clears the session and opens a fresh title screen. Buttons are found by their exact label
 * text. When a label is absent, a fixed 200 by 20 button is added at a computed spot instead.
 */
package com.lorvivik.monumentmod.client.ui;

import com.lorvivik.monumentmod.client.auth.ClientAuthManager;
import com.lorvivik.monumentmod.client.auth.MonumentLoginScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "monumentmod", value = Dist.CLIENT)
public class MonumentUiGate {

    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post event) {
        // Only the title screen is changed; every other screen's init passes through untouched.
        // The pattern binds screen so it can serve as the login screen's parent.
        if (!(event.getScreen() instanceof TitleScreen screen)) return;

        // Matching is on the exact English label string, so a translated or renamed label gives
        // null and sends control to the fallback branch.
        Button multiplayerBtn = findButton(event, "Multiplayer");
        Button realmsBtn = findButton(event, "Minecraft Realms");

        // The session is read once per init, so the screen shows the state at the moment it was
        // built. This is why log out opens a new TitleScreen to rebuild the buttons.
        boolean authed = ClientAuthManager.get().hasSession();

        // Logged OUT: replace Multiplayer button with Authenticate button
        if (!authed) {
            if (multiplayerBtn != null) {
                int x = multiplayerBtn.m_252754_();
                int y = multiplayerBtn.m_252907_();
                int w = multiplayerBtn.m_5711_();
                int h = multiplayerBtn.m_93694_();

                // The old button is removed before the new one is added, and the new button
                // receives the four values read from the old one, so it takes the same slot.
                event.removeListener(multiplayerBtn);

                Button authBtn = Button
                        .m_253074_(Component.m_237113_("Authenticate"),
                                b -> Minecraft.m_91087_().m_91152_(new MonumentLoginScreen(screen)))
                        .m_252987_(x, y, w, h)
                        .m_253136_();

                event.addListener(authBtn);
            } else {
                // Fallback when no Multiplayer button is found.
                addFallbackAuthButton(event, screen);
            }
            // Returning here leaves the Realms button untouched while there is no session.
            return;
        }

        // Logged IN: replace Realms button with Logout button
        if (realmsBtn != null) {
            int x = realmsBtn.m_252754_();
            int y = realmsBtn.m_252907_();
            int w = realmsBtn.m_5711_();
            int h = realmsBtn.m_93694_();

            event.removeListener(realmsBtn);

            Button logoutBtn = Button
                    .m_253074_(Component.m_237113_("Log out"), b -> {
                        // The session is cleared before the new title screen opens, so that
                        // screen's init finds no session and shows Authenticate again.
                        ClientAuthManager.get().clearSession();
                        Minecraft.m_91087_().m_91152_(new TitleScreen());
                    })
                    .m_252987_(x, y, w, h)
                    .m_253136_();

            event.addListener(logoutBtn);
        } else {
            // Fallback if Realms button missing.
            addFallbackLogoutButton(event, screen);
        }
    }

    /**
     * Walks the screen's listeners in order and returns the first Button whose message text equals
     * label. Buttons with a null message are skipped, and null is returned when nothing matches.
     */
    private static Button findButton(ScreenEvent.Init.Post event, String label) {
        for (GuiEventListener l : event.getListenersList()) {
            if (l instanceof Button b) {
                if (b.m_6035_() != null && label.equals(b.m_6035_().getString())) {
                    return b;
                }
            }
        }
        return null;
    }

    private static void addFallbackAuthButton(ScreenEvent.Init.Post event, TitleScreen screen) {
        // x is half of f_96543_ minus 100, so a 200-wide button is centred on that half-point;
        // with 854 it gives 327. y is a quarter of f_96544_ plus 120; with 480 it gives 240.
        int x = screen.f_96543_ / 2 - 100;
        int y = screen.f_96544_ / 4 + 48 + 72;

        Button authBtn = Button
                .m_253074_(Component.m_237113_("Authenticate"),
                        b -> Minecraft.m_91087_().m_91152_(new MonumentLoginScreen(screen)))
                .m_252987_(x, y, 200, 20)
                .m_253136_();

        event.addListener(authBtn);
    }

    /**
     * Uses the same placement as the Authenticate fallback, and the click handler matches the
     * Realms replacement, so logging out clears the session before rebuilding the title screen.
     */
    private static void addFallbackLogoutButton(ScreenEvent.Init.Post event, TitleScreen screen) {
        int x = screen.f_96543_ / 2 - 100;
        int y = screen.f_96544_ / 4 + 48 + 72;

        Button logoutBtn = Button
                .m_253074_(Component.m_237113_("Log out"), b -> {
                    ClientAuthManager.get().clearSession();
                    Minecraft.m_91087_().m_91152_(new TitleScreen());
                })
                .m_252987_(x, y, 200, 20)
                .m_253136_();

        event.addListener(logoutBtn);
    }
}

package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/** Stand-in for Minecraft's title screen with its three vanilla buttons, which lead nowhere here. */
public class TitleScreen extends Screen {
    private static final String[] LABELS = {"Singleplayer", "Multiplayer", "Minecraft Realms"};

    public TitleScreen() {
        super(Component.m_237113_("Title"));
    }

    @Override
    protected void m_7856_() {
        int x = f_96543_ / 2 - 100;
        int y = f_96544_ / 4 + 48;
        // Vanilla also adds Options and Quit Game, and Forge a Mods button.
        for (int i = 0; i < LABELS.length; i++) {
            m_142416_(Button.m_253074_(Component.m_237113_(LABELS[i]), b -> {})
                    .m_252987_(x, y + 24 * i, 200, 20)
                    .m_253136_());
        }
    }
}

package net.minecraft.client.gui;

/** Stand-in for Minecraft's font: 9 px lines, 6 px a character. */
public class Font {
    public final int f_92710_ = 9;

    public int m_92895_(String text) {
        return text.length() * 6;
    }
}

/*
 * Literal text only; Minecraft's components also carry styles.
 */
package net.minecraft.network.chat;

/** Stand-in for Minecraft's text component: literal text only. */
public final class Component {
    private final String text;

    private Component(String text) {
        this.text = text;
    }

    public static Component m_237113_(String text) {
        return new Component(text);
    }

    public static Component m_237119_() {
        return new Component("");
    }

    public String getString() {
        return text;
    }
}

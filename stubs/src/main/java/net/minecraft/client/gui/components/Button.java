package net.minecraft.client.gui.components;

import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

/** Stand-in for Minecraft's button: bounds, label, active flag and press action. */
public class Button implements GuiEventListener {
    /**
     * Only active is kept: no visible flag, tooltip or rendering, which the game's button has.
     */
    public boolean f_93623_ = true;
    private final Component message;
    private final OnPress onPress;
    private int x;
    private int y;
    private final int width;
    private final int height;

    private Button(Component message, OnPress onPress, int x, int y, int width, int height) {
        this.message = message;
        this.onPress = onPress;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public static Builder m_253074_(Component message, OnPress onPress) {
        return new Builder(message, onPress);
    }

    public int m_252754_() { return x; }

    public int m_252907_() { return y; }

    public int m_5711_() { return width; }

    public int m_93694_() { return height; }

    public Component m_6035_() { return message; }

    public void m_264152_(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void press() {
        onPress.onPress(this);
    }

    /**
     * The game's widgets keep Object's toString; this line is what Main prints for each button.
     */
    @Override
    public String toString() {
        return String.format("button [%s] at %d,%d %dx%d %s", message.getString(), x, y, width, height,
                f_93623_ ? "active" : "inactive");
    }

    public interface OnPress {
        void onPress(Button button);
    }

    public static class Builder {
        private final Component message;
        private final OnPress onPress;
        private int x, y, width = 150, height = 20;

        private Builder(Component message, OnPress onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        public Builder m_252987_(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            return this;
        }

        public Button m_253136_() {
            return new Button(message, onPress, x, y, width, height);
        }
    }
}

package net.minecraftforge.client.event;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.eventbus.api.Event;

/** Stand-in for Forge's screen events: after init (with the screen's widgets) and after render. */
public class ScreenEvent extends Event {
    private final Screen screen;

    public ScreenEvent(Screen screen) {
        this.screen = screen;
    }

    public Screen getScreen() {
        return screen;
    }

    public static class Init extends ScreenEvent {
        public Init(Screen screen) {
            super(screen);
        }

        public static class Post extends Init {
            public Post(Screen screen) {
                super(screen);
            }

            public List<GuiEventListener> getListenersList() {
                return List.copyOf(getScreen().widgets);
            }

            public void addListener(GuiEventListener listener) {
                // Only adds the widget to the screen's widgets list, while Forge's Init.Post also
                // adds it to the lists the screen renders and narrates.
                getScreen().widgets.add(listener);
            }

            public void removeListener(GuiEventListener listener) {
                getScreen().widgets.remove(listener);
            }
        }
    }

    public static class Render extends ScreenEvent {
        private final GuiGraphics graphics;

        /**
         * Carries no mouse position or partial tick, which Forge's render events also hold.
         */
        public Render(Screen screen, GuiGraphics graphics) {
            super(screen);
            this.graphics = graphics;
        }

        public GuiGraphics getGuiGraphics() {
            return graphics;
        }

        public static class Post extends Render {
            public Post(Screen screen, GuiGraphics graphics) {
                super(screen, graphics);
            }
        }
    }
}

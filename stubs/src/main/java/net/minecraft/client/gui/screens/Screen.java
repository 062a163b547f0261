package net.minecraft.client.gui.screens;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;

/** Stand-in for Minecraft's screen: size, font and widgets; render draws its buttons. */
public abstract class Screen {
    public int f_96543_;
    public int f_96544_;
    protected Minecraft f_96541_;
    protected Font f_96547_;
    public final List<GuiEventListener> widgets = new CopyOnWriteArrayList<>();
    private final Component title;

    protected Screen(Component title) {
        this.title = title;
    }

    /** Clears the widgets, runs m_7856_, then posts ScreenEvent.Init.Post. */
    public void init(Minecraft minecraft, int width, int height) {
        f_96541_ = minecraft;
        f_96547_ = minecraft.f_91062_;
        f_96543_ = width;
        f_96544_ = height;
        widgets.clear();
        // Forge posts a cancellable ScreenEvent.Init.Pre before m_7856_; this stub posts none, so
        // only Post listeners run.
        m_7856_();
        MinecraftForge.EVENT_BUS.post(new ScreenEvent.Init.Post(this));
    }

    protected void m_7856_() {}

    public void m_7861_() {}

    protected <T extends GuiEventListener> T m_142416_(T widget) {
        widgets.add(widget);
        return widget;
    }

    public void m_280273_(GuiGraphics g) {
        g.m_280509_(0, 0, f_96543_, f_96544_, 0xC0101010);
    }

    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Only lists buttons as text; the game renders each renderable widget.
        for (GuiEventListener w : widgets) {
            if (w instanceof Button b) g.drawn.add(b.toString());
        }
    }

    public Component getTitle() {
        return title;
    }
}

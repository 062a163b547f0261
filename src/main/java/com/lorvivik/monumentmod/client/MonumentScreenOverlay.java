/*
 * Draws a one-line Monument status badge in the top-left corner of the title screen after each
 * frame of that screen renders; on any other screen it returns at once. ClientAuthManager supplies
 * the line and its colour. A live session takes priority over a linked device, and a linked device
 * takes priority over neither.
 */
package com.lorvivik.monumentmod.client;

import com.lorvivik.monumentmod.client.auth.ClientAuthManager;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(
        modid = "monumentmod",
        value = Dist.CLIENT,
        bus = Mod.EventBusSubscriber.Bus.FORGE
)
public final class MonumentScreenOverlay {

    @SubscribeEvent
    public static void onScreenRender(ScreenEvent.Render.Post event) {
        if (!(event.getScreen() instanceof TitleScreen)) return;

        Minecraft mc = Minecraft.m_91087_();
        GuiGraphics graphics = event.getGuiGraphics();

        ClientAuthManager auth = ClientAuthManager.get();
        boolean authed = auth.hasSession();
        boolean linked = auth.hasLinkedDevice();

        String line;
        int textColor;

        // An authenticated client shows the Monument username when one is known and shows green. A
        // linked device without a valid access token shows orange, and anything else shows red.
        // All colours are ARGB with full alpha.
        if (authed) {
            String name = auth.getMonumentUsername();
            line = (name != null && !name.isBlank())
                    ? "Monument: " + name
                    : "Monument: authenticated";
            textColor = 0xFF55FF55; // green
        } else if (linked) {
            line = "Monument: linked (not authenticated)";
            textColor = 0xFFFFAA00; // orange
        } else {
            line = "Monument: not linked";
            textColor = 0xFFFF5555; // red
        }

        int x = 8;
        int y = 8;

        // background panel
        int padding = 4;
        int textWidth = mc.f_91062_.m_92895_(line);
        int textHeight = mc.f_91062_.f_92710_;

        // The corners pad the text box by 4 on each side. At x=y=8 with textWidth 60 and
        // textHeight 9, they run from (4,4) to (72,21).
        graphics.m_280509_(
                x - padding,
                y - padding,
                x + textWidth + padding,
                y + textHeight + padding,
                0xA0000000); // translucent black

        // text
        graphics.m_280056_(
                mc.f_91062_,
                line,
                x,
                y,
                textColor,
                false
        );
    }
}

package net.minecraft.client.main;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.context.CommandContextBuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.CommandEvent;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.ModLoader;

/**
 * Stand-in for Minecraft 1.20.1's client start: {@code --username NAME [--uuid UUID] [--gameDir DIR]}.
 * Creates the client, loads the mods, shows the title screen, then runs typed commands, one a line,
 * on the client thread: screen, click LABEL, join, leave, tick [N], do ACTION [TEXT], player, quit.
 */
public class Main {

    public static void main(String[] args) throws Exception {
        start(args);
        System.out.println(run("screen"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            if (line.isBlank()) continue;
            try {
                System.out.println(run(line.trim()));
            } catch (Exception e) {
                System.out.println("error: " + e.getCause());
            }
        }
    }

    public static void start(String... args) throws Exception {
        Map<String, String> opts = new HashMap<>();
        // Options are read strictly in pairs, so a flag without a value shifts the rest; without
        // --username the name is plain Player, where the game appends a clock-based number.
        for (int i = 0; i + 1 < args.length; i += 2) opts.put(args[i].replaceFirst("^--", ""), args[i + 1]);
        String name = opts.getOrDefault("username", "Player");
        String uuid = opts.getOrDefault("uuid",
                UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString());
        File gameDir = new File(opts.getOrDefault("gameDir", ".")).getAbsoluteFile();

        Minecraft mc = new Minecraft(gameDir, new User(name, uuid));
        onClientThread(() -> {
            ModLoader.loadMods(gameDir.toPath(), Dist.CLIENT);
            mc.m_91152_(new TitleScreen());
            return null;
        });
    }

    /** Runs one typed command on the client thread and returns what it prints. */
    public static String run(String line) throws Exception {
        return onClientThread(() -> command(line));
    }

    private static <T> T onClientThread(Callable<T> task) throws Exception {
        FutureTask<T> f = new FutureTask<>(task);
        Minecraft.m_91087_().execute(f);
        return f.get();
    }

    private static String command(String line) throws Exception {
        String[] w = line.split(" ", 2);
        String arg = w.length > 1 ? w[1] : "";
        Minecraft mc = Minecraft.m_91087_();
        switch (w[0]) {
            case "screen":
                return screen(mc);
            case "click":
                for (GuiEventListener l : mc.f_91080_ == null ? List.<GuiEventListener>of() : mc.f_91080_.widgets) {
                    if (l instanceof Button b && b.m_6035_().getString().equals(arg)) {
                        if (!b.f_93623_) return "[" + arg + "] is inactive";
                        b.press();
                        return screen(mc);
                    }
                }
                return "no button [" + arg + "]";
            case "join": {
                if (mc.player != null) return "already in the world";
                // The server outlives leave, unlike the game's integrated server, which stops when
                // the player leaves, so a later join reuses it and its saved player data.
                if (mc.server == null) mc.server = new MinecraftServer(mc.f_91069_.toPath().resolve("world"));
                MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn());
                mc.m_91152_(null);
                String name = mc.m_91094_().m_92546_();
                // Login, ticks and the actions below run on the client thread, while the game's
                // integrated server runs them on its own server thread.
                mc.player = mc.server.login(new GameProfile(UUID.fromString(mc.m_91094_().m_92545_()), name));
                return "joined the world as " + name;
            }
            case "leave":
                if (mc.player == null) return "not in a world";
                mc.player.f_8906_.m_9942_(Component.m_237113_("Left the game"));
                mc.player = null;
                MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
                mc.m_91152_(new TitleScreen());
                return screen(mc);
            case "tick": {
                if (mc.server == null) return "no world";
                int n = arg.isEmpty() ? 1 : Integer.parseInt(arg);
                for (int i = 0; i < n; i++) mc.server.tick();
                return "game time " + mc.server.level.m_46467_();
            }
            case "do":
                return mc.player == null ? "not in a world" : act(mc.player, arg);
            case "player": {
                ServerPlayer p = mc.player;
                if (p == null) return "not in a world";
                Component reason = p.f_8906_.disconnectReason();
                return "persistent data: " + p.getPersistentData() + "\neffects: " + p.effects.values()
                        + (reason == null ? "" : "\ndisconnected: " + reason.getString());
            }
            default:
                return "commands: screen, click LABEL, join, leave, tick [N], do ACTION [TEXT], player, quit";
        }
    }

    private static String screen(Minecraft mc) {
        Screen screen = mc.f_91080_;
        if (screen == null) return "no screen: in the world";
        GuiGraphics g = new GuiGraphics();
        screen.m_88315_(g, 0, 0, 0f);
        MinecraftForge.EVENT_BUS.post(new ScreenEvent.Render.Post(screen, g));
        return "screen " + screen.getTitle().getString() + "\n  " + String.join("\n  ", g.drawn);
    }

    /** Posts the Forge event of what the player tries, with the player in it. */
    private static String act(ServerPlayer p, String arg) {
        // Only the first word picks the event; any TEXT after it is echoed in the reply but not
        // put in the event, whereas the game's ServerChatEvent carries the message.
        String action = arg.split(" ", 2)[0];
        Event e = switch (action) {
            case "chat" -> new ServerChatEvent(p);
            case "command" -> new CommandEvent(new ParseResults<>(new CommandContextBuilder<>(new CommandSourceStack(p))));
            case "use-block" -> new PlayerInteractEvent.RightClickBlock(p);
            case "use-item" -> new PlayerInteractEvent.RightClickItem(p);
            case "break" -> new PlayerInteractEvent.LeftClickBlock(p);
            case "attack" -> new AttackEntityEvent(p);
            case "pickup" -> new EntityItemPickupEvent(p);
            case "drop" -> new ItemTossEvent(p);
            default -> null;
        };
        if (e == null) return "actions: chat, command, use-block, use-item, break, attack, pickup, drop";
        return arg + ": " + (MinecraftForge.EVENT_BUS.post(e) ? "cancelled" : "allowed");
    }
}

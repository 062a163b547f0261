package net.minecraft.client;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for Minecraft 1.20.1's client: game folder, user, font, current screen, one client
 * thread, and the integrated server with the player it joined as.
 */
public class Minecraft implements Executor {
    private static final Logger LOGGER = LoggerFactory.getLogger("Minecraft");
    private static volatile Minecraft instance;

    public final File f_91069_;
    public final Font f_91062_ = new Font();
    public volatile Screen f_91080_;
    public volatile MinecraftServer server;
    public volatile ServerPlayer player;
    private final User user;
    private final ExecutorService clientThread = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Render thread");
        t.setDaemon(true);
        return t;
    });

    public Minecraft(File gameDir, User user) {
        this.f_91069_ = gameDir;
        this.user = user;
        instance = this;
    }

    public static Minecraft m_91087_() {
        return instance;
    }

    public User m_91094_() {
        return user;
    }

    /** Runs the task on the client thread; a task that throws is logged and the thread goes on. */
    @Override
    public void execute(Runnable task) {
        clientThread.execute(() -> {
            try {
                task.run();
            } catch (Throwable t) {
                LOGGER.error("Client task failed", t);
            }
        });
    }

    public void m_91152_(Screen screen) {
        if (f_91080_ != null) f_91080_.m_7861_();
        f_91080_ = screen;
        if (screen != null) screen.init(this, 427, 240);
    }
}

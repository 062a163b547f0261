package net.minecraft;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Stand-in for Minecraft's Util: background executor, millisecond clock, and the platform's browser. */
public class Util {
    private static final ExecutorService BACKGROUND = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Worker-Main");
        t.setDaemon(true);
        return t;
    });

    public static ExecutorService m_183991_() {
        return BACKGROUND;
    }

    public static long m_137550_() {
        return System.nanoTime() / 1_000_000L;
    }

    public static OS m_137581_() {
        return OS.LINUX;
    }

    public enum OS {
        LINUX;

        /** There is no browser here: prints the address it would open. */
        public void m_137646_(String url) {
            System.out.println("[browser] open " + url);
        }
    }
}

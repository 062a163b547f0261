package net.minecraftforge.fml;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.Mod;

/**
 * Stand-in for Forge's mod loader: each classpath folder holding META-INF/mods.toml is a mod; its
 * {@code @Mod} class is constructed, then its {@code @Mod.EventBusSubscriber} classes for this side
 * are registered on the game bus.
 */
public final class ModLoader {

    public static void loadMods(Path gameDir, Dist dist) throws Exception {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        for (URL toml : Collections.list(cl.getResources("META-INF/mods.toml"))) {
            Path root = Path.of(toml.toURI()).getParent().getParent();
            List<Config> mods = new TomlParser().parse(toml).get("mods");
            String modId = mods.get(0).get("modId");

            List<Class<?>> classes = new ArrayList<>();
            try (Stream<Path> files = Files.walk(root)) {
                for (Path f : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                    String rel = root.relativize(f).toString();
                    String name = rel.substring(0, rel.length() - 6).replace(File.separatorChar, '.');
                    classes.add(Class.forName(name, false, cl));
                }
            }

            for (Class<?> c : classes) {
                if (c.isAnnotationPresent(Mod.class)) {
                    ModLoadingContext.begin(modId, gameDir);
                    c.getConstructor().newInstance();
                }
            }
            for (Class<?> c : classes) {
                Mod.EventBusSubscriber s = c.getAnnotation(Mod.EventBusSubscriber.class);
                // bus() and modid() are ignored here, so every subscriber for this side goes on
                // the game bus, while Forge puts Bus.MOD ones on the mod's own bus; the mod id
                // comes from mods.toml, never from the @Mod value.
                if (s != null && Arrays.asList(s.value()).contains(dist)) MinecraftForge.EVENT_BUS.register(c);
            }
        }
    }

    private ModLoader() {}
}

package net.minecraftforge.fml;

import com.electronwill.nightconfig.core.file.FileNotFoundAction;
import com.electronwill.nightconfig.toml.TomlParser;

import java.nio.file.Path;
import java.util.Locale;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.config.ModConfig;

/** Stand-in for Forge's loading context of the mod being constructed. */
public class ModLoadingContext {
    private static ModLoadingContext current;

    private final String modId;
    private final Path gameDir;

    private ModLoadingContext(String modId, Path gameDir) {
        this.modId = modId;
        this.gameDir = gameDir;
    }

    static void begin(String modId, Path gameDir) {
        current = new ModLoadingContext(modId, gameDir);
    }

    public static ModLoadingContext get() {
        return current;
    }

    /** Reads config/<modid>-<type>.toml in the game folder into the spec, when the file exists. */
    public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec) {
        Path file = gameDir.resolve("config").resolve(modId + "-" + type.name().toLowerCase(Locale.ROOT) + ".toml");
        spec.load(new TomlParser().parse(file, FileNotFoundAction.READ_NOTHING));
    }
}

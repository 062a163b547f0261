package net.minecraftforge.fml.config;

/** Stand-in for Forge's config kinds; each names its file, config/<modid>-<kind>.toml. */
public class ModConfig {
    public enum Type { COMMON }
}

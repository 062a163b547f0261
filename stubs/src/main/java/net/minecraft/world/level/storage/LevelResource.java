package net.minecraft.world.level.storage;

/** Stand-in for Minecraft's paths inside a world folder; f_78182_ is the folder itself. */
public record LevelResource(String id) {
    public static final LevelResource f_78182_ = new LevelResource(".");
}

package net.minecraft.world.effect;

/** Stand-in for Minecraft's effect registry: the four effects the mod uses. */
public class MobEffects {
    public static final MobEffect f_19597_ = new MobEffect("slowness");
    public static final MobEffect f_19603_ = new MobEffect("jump_boost");
    public static final MobEffect f_19610_ = new MobEffect("blindness");
    public static final MobEffect f_19613_ = new MobEffect("weakness");
}

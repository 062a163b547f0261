package net.minecraft.world.effect;

/** Stand-in for Minecraft's applied effect. */
public record MobEffectInstance(MobEffect effect, int duration, int amplifier, boolean ambient, boolean visible) {
    /**
     * Text differs from the game's.
     */
    @Override
    public String toString() {
        return effect.name() + " amplifier " + amplifier + " for " + duration + " ticks";
    }
}

package net.minecraft.nbt;

/** Stand-in for Minecraft's NBT tag: one value. */
public class Tag {
    final Object value;

    Tag(Object value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}

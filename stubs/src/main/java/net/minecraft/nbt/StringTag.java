package net.minecraft.nbt;

/** Stand-in for Minecraft's string tag. */
public class StringTag extends Tag {
    private StringTag(String value) {
        super(value);
    }

    public static StringTag m_129297_(String value) {
        return new StringTag(value);
    }
}

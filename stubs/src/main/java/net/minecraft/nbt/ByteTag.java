package net.minecraft.nbt;

/** Stand-in for Minecraft's byte tag. */
public class ByteTag extends Tag {
    private ByteTag(byte value) {
        super(value);
    }

    public static ByteTag m_128266_(byte value) {
        return new ByteTag(value);
    }
}

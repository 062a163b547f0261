package net.minecraft.network;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/** Stand-in for Minecraft's packet buffer: length-prefixed UTF-8 strings. */
public class FriendlyByteBuf {
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();
    private int readPos;

    public FriendlyByteBuf m_130070_(String s) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        // Length is a 4-byte int here; the game writes a VarInt.
        written.writeBytes(ByteBuffer.allocate(4).putInt(b.length).array());
        written.writeBytes(b);
        return this;
    }

    /** Fails past maxLength characters, as the game's decoder does. */
    public String m_130136_(int maxLength) {
        ByteBuffer in = ByteBuffer.wrap(written.toByteArray());
        int n = in.getInt(readPos);
        // Throws IllegalArgumentException where the game throws DecoderException.
        if (n > maxLength * 3) throw new IllegalArgumentException("encoded string of " + n + " bytes is longer than " + maxLength * 3);
        String s = new String(in.array(), readPos + 4, n, StandardCharsets.UTF_8);
        if (s.length() > maxLength) throw new IllegalArgumentException("string of " + s.length() + " is longer than " + maxLength);
        readPos += 4 + n;
        return s;
    }
}

package net.minecraft.nbt;

import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

/** Stand-in for Minecraft's CompoundTag: numbers read as any number type, 0 or false when missing. */
public class CompoundTag {
    private final Map<String, Tag> tags = new ConcurrentSkipListMap<>();

    public Tag m_128365_(String key, Tag tag) {
        return tags.put(key, tag);
    }

    public void m_128405_(String key, int value) {
        tags.put(key, new Tag(value));
    }

    public void m_128356_(String key, long value) {
        tags.put(key, new Tag(value));
    }

    public void m_128473_(String key) {
        tags.remove(key);
    }

    public int m_128451_(String key) {
        return number(key).intValue();
    }

    public long m_128454_(String key) {
        return number(key).longValue();
    }

    public boolean m_128471_(String key) {
        return number(key).byteValue() != 0;
    }

    private Number number(String key) {
        Tag t = tags.get(key);
        return t != null && t.value instanceof Number n ? n : 0;
    }

    @Override
    public String toString() {
        // Prints {key=value} in key order, not the game's SNBT form.
        return tags.toString();
    }
}

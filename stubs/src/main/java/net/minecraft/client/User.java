package net.minecraft.client;

/** Stand-in for Minecraft's signed-in user: name and UUID from the start arguments. */
public class User {
    private final String name;
    private final String uuid;

    public User(String name, String uuid) {
        this.name = name;
        this.uuid = uuid;
    }

    public String m_92546_() {
        return name;
    }

    public String m_92545_() {
        return uuid;
    }
}

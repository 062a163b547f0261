package net.minecraft.server;

import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;

/**
 * Stand-in for Minecraft's integrated server: a world folder, its players, one level, and the tasks
 * queued for the start of the next tick.
 */
public class MinecraftServer implements Executor {
    public final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    public final ServerLevel level = new ServerLevel();
    private final Path worldDir;
    private final Map<UUID, CompoundTag> savedPlayerData = new ConcurrentHashMap<>();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public MinecraftServer(Path worldDir) throws IOException {
        this.worldDir = Files.createDirectories(worldDir);
    }

    public Path m_129843_(LevelResource resource) {
        return worldDir.resolve(resource.id()).normalize();
    }

    @Override
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** The player's persistent data is the one saved under its UUID, as a world save keeps it. */
    public ServerPlayer login(GameProfile profile) {
        // Saved data lives only in this map, never on disk, while the game keeps it in the world's
        // playerdata files.
        CompoundTag data = savedPlayerData.computeIfAbsent(profile.getId(), id -> new CompoundTag());
        ServerPlayer player = new ServerPlayer(this, profile, data);
        players.add(player);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        return player;
    }

    public void tick() {
        level.tick();
        for (int n = tasks.size(); n > 0; n--) tasks.poll().run();
        // Only END phases are posted; Forge also posts START for the server and each player.
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
        for (ServerPlayer p : players) {
            MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, p));
        }
    }
}

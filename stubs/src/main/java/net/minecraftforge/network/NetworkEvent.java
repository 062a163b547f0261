package net.minecraftforge.network;

import java.util.concurrent.Executor;

import net.minecraft.server.level.ServerPlayer;

/** Stand-in for Forge's network event context handed to a packet handler. */
public class NetworkEvent {
    public static class Context {
        private final ServerPlayer sender;
        private final Executor work;

        /** work is the receiving side's thread: the server's next tick, or the client thread. */
        public Context(ServerPlayer sender, Executor work) {
            this.sender = sender;
            this.work = work;
        }

        public ServerPlayer getSender() {
            return sender;
        }

        public void enqueueWork(Runnable task) {
            work.execute(task);
        }

        /** Nothing here hands a packet on to another handler, so there is nothing to mark. */
        public void setPacketHandled(boolean handled) {}
    }
}

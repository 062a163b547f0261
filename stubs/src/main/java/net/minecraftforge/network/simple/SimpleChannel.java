package net.minecraftforge.network.simple;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * Stand-in for Forge's SimpleChannel between the client and its integrated server: a message is
 * encoded, decoded again and handed to its handler on the other side.
 */
public class SimpleChannel {
    private final Map<Class<?>, MessageBuilder<?>> messages = new ConcurrentHashMap<>();

    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int id, NetworkDirection direction) {
        return new MessageBuilder<>(type);
    }

    /** Sent by the client; the joined player is the sender and work waits for the next server tick. */
    public <M> void sendToServer(M msg) {
        Minecraft mc = Minecraft.m_91087_();
        deliver(msg, mc.player, mc.server);
    }

    /** Sent by the server; the integrated server has one client, where work runs on its thread. */
    public <M> void send(PacketDistributor.PacketTarget target, M msg) {
        deliver(msg, null, Minecraft.m_91087_());
    }

    @SuppressWarnings("unchecked")
    private <M> void deliver(M msg, ServerPlayer sender, Executor work) {
        MessageBuilder<M> m = (MessageBuilder<M>) messages.get(msg.getClass());
        FriendlyByteBuf buf = new FriendlyByteBuf();
        m.encoder.accept(msg, buf);
        NetworkEvent.Context ctx = new NetworkEvent.Context(sender, work);
        m.consumer.accept(m.decoder.apply(buf), () -> ctx);
    }

    public class MessageBuilder<M> {
        private final Class<M> type;
        private BiConsumer<M, FriendlyByteBuf> encoder;
        private Function<FriendlyByteBuf, M> decoder;
        private BiConsumer<M, Supplier<NetworkEvent.Context>> consumer;

        private MessageBuilder(Class<M> type) {
            this.type = type;
        }

        public MessageBuilder<M> encoder(BiConsumer<M, FriendlyByteBuf> encoder) {
            this.encoder = encoder;
            return this;
        }

        public MessageBuilder<M> decoder(Function<FriendlyByteBuf, M> decoder) {
            this.decoder = decoder;
            return this;
        }

        public MessageBuilder<M> consumerNetworkThread(BiConsumer<M, Supplier<NetworkEvent.Context>> consumer) {
            this.consumer = consumer;
            return this;
        }

        public void add() {
            messages.put(type, this);
        }
    }
}

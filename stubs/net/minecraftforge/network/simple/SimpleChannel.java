// Stand-in for Forge's simple channel (host not available here): each message is encoded to
// bytes with its registered id, decoded on the other side and handed to its consumer. One process
// holds the integrated server and the local client: packets to the local player reach the
// client's consumers; packets to other players' clients are encoded and decoded only (no client
// of theirs runs here); packets from the client arrive at the server from the local player.
package net.minecraftforge.network.simple;

import io.netty.buffer.Unpooled;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class SimpleChannel {
    private final ResourceLocation name;
    private final Supplier<String> version;
    private final Predicate<String> clientAccepts;
    private final Predicate<String> serverAccepts;
    private final Map<Class<?>, Registration<?>> byType = new HashMap<>();
    private final Map<Integer, Registration<?>> byId = new HashMap<>();
    private ServerPlayer localPlayer;

    public SimpleChannel(ResourceLocation name, Supplier<String> version, Predicate<String> clientAccepts,
            Predicate<String> serverAccepts) {
        this.name = name;
        this.version = version;
        this.clientAccepts = clientAccepts;
        this.serverAccepts = serverAccepts;
    }

    /** Connects the local client as the given server player, after both sides accept the version. */
    public void connect(ServerPlayer player) {
        String v = version.get();
        if (player != null && (!clientAccepts.test(v) || !serverAccepts.test(v))) {
            throw new IllegalStateException("channel " + name + " refused protocol version " + v);
        }
        this.localPlayer = player;
    }

    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int id, NetworkDirection direction) {
        return new MessageBuilder<>(this, type, id, direction);
    }

    public void sendToServer(Object message) {
        if (localPlayer == null) return;
        deliver(message, NetworkDirection.PLAY_TO_SERVER, localPlayer, true);
    }

    public void send(PacketDistributor.PacketTarget target, Object message) {
        ServerPlayer to = target.player();
        deliver(message, NetworkDirection.PLAY_TO_CLIENT, null, to == localPlayer && to != null);
    }

    @SuppressWarnings("unchecked")
    private <M> void deliver(Object message, NetworkDirection direction, ServerPlayer sender, boolean run) {
        Registration<M> reg = (Registration<M>) byType.get(message.getClass());
        if (reg == null) throw new IllegalArgumentException("unregistered message " + message.getClass().getName());
        if (reg.direction != direction) {
            throw new IllegalStateException(message.getClass().getSimpleName() + " may only be sent " + reg.direction);
        }
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.m_130130_(reg.id);
        reg.encoder.accept((M) message, buf);
        Registration<M> received = (Registration<M>) byId.get(buf.m_130242_());
        M decoded = received.decoder.apply(buf);
        if (buf.readableBytes() != 0) {
            throw new IllegalStateException(message.getClass().getSimpleName() + " left " + buf.readableBytes() + " bytes unread");
        }
        if (run && received.consumer != null) {
            NetworkEvent.Context ctx = new NetworkEvent.Context(sender, direction);
            received.consumer.accept(decoded, () -> ctx);
        }
    }

    private record Registration<M>(int id, NetworkDirection direction, BiConsumer<M, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> consumer) {
    }

    public static final class MessageBuilder<M> {
        private final SimpleChannel channel;
        private final Class<M> type;
        private final int id;
        private final NetworkDirection direction;
        private BiConsumer<M, FriendlyByteBuf> encoder;
        private Function<FriendlyByteBuf, M> decoder;
        private BiConsumer<M, Supplier<NetworkEvent.Context>> consumer;

        MessageBuilder(SimpleChannel channel, Class<M> type, int id, NetworkDirection direction) {
            this.channel = channel;
            this.type = type;
            this.id = id;
            this.direction = direction;
        }

        public MessageBuilder<M> encoder(BiConsumer<M, FriendlyByteBuf> encoder) {
            this.encoder = encoder;
            return this;
        }

        public MessageBuilder<M> decoder(Function<FriendlyByteBuf, M> decoder) {
            this.decoder = decoder;
            return this;
        }

        /**
         * The consumer is stored as given and later called directly on the sending thread with the
         * packet left unhandled, unlike Forge, which queues it onto the main thread and marks the
         * packet handled.
         */
        public MessageBuilder<M> consumerMainThread(BiConsumer<M, Supplier<NetworkEvent.Context>> consumer) {
            this.consumer = consumer;
            return this;
        }

        public void add() {
            if (channel.byId.containsKey(id)) throw new IllegalStateException("message id " + id + " registered twice");
            Registration<M> reg = new Registration<>(id, direction, encoder, decoder, consumer);
            channel.byType.put(type, reg);
            channel.byId.put(id, reg);
        }
    }

    public boolean isRegistered(Class<?> type) {
        return byType.containsKey(type);
    }
}

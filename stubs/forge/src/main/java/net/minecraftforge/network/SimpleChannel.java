// Stand-in for Forge's SimpleChannel: messages registered per direction with a codec and a handler; send encodes a
// message and hands the bytes to the host's wire, receive decodes bytes and runs the handler.
package net.minecraftforge.network;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.function.BiConsumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.network.CustomPayloadEvent;

public class SimpleChannel {
    private static final Map<String, SimpleChannel> CHANNELS = new ConcurrentHashMap<>();

    /** Where the host carries packets: to a player's client, and from a client to the server. Unset: no connection. */
    public static volatile Wire toClient;
    public static volatile Wire toServer;

    public interface Wire {
        void carry(SimpleChannel channel, ServerPlayer player, RegistryFriendlyByteBuf bytes);
    }

    private record Message<M>(Class<M> type, StreamCodec<RegistryFriendlyByteBuf, M> codec,
                              BiConsumer<M, CustomPayloadEvent.Context> handler) {
    }

    private final Identifier name;
    private final List<Message<?>> clientbound = new ArrayList<>();
    private final List<Message<?>> serverbound = new ArrayList<>();

    SimpleChannel(Identifier name) {
        this.name = name;
    }

    /** A built channel by its name, e.g. "nexa:chat_message"; null if no mod built it yet. */
    public static SimpleChannel byName(String name) {
        return CHANNELS.get(name);
    }

    public Flow play() {
        return new Flow(clientbound);
    }

    public void send(Object message, PacketDistributor.PacketTarget target) {
        List<Message<?>> messages = target.toServer() ? serverbound : clientbound;
        int id = 0;
        while (id < messages.size() && messages.get(id).type() != message.getClass()) {
            id++;
        }
        if (id == messages.size()) {
            throw new IllegalArgumentException("Unregistered message for this direction: " + message.getClass().getName());
        }
        Wire wire = target.toServer() ? toServer : toClient;
        if (wire == null) {
            throw new IllegalStateException("Not connected");
        }
        RegistryFriendlyByteBuf bytes = new RegistryFriendlyByteBuf();
        bytes.writeInt(id);
        encode(messages.get(id), message, bytes);
        wire.carry(this, (ServerPlayer) target.target(), bytes);
    }

    /** Decodes one packet without handling it. */
    public Object decode(RegistryFriendlyByteBuf bytes, boolean fromClient) {
        return (fromClient ? serverbound : clientbound).get(bytes.readInt()).codec().decode(bytes);
    }

    /** Decodes one packet and runs its handler; the sender is null for clientbound packets. */
    public void receive(RegistryFriendlyByteBuf bytes, boolean fromClient, ServerPlayer sender, Executor mainThread) {
        Message<?> message = (fromClient ? serverbound : clientbound).get(bytes.readInt());
        handle(message, bytes, new CustomPayloadEvent.Context(sender, mainThread));
    }

    private static <M> void encode(Message<M> message, Object value, RegistryFriendlyByteBuf bytes) {
        message.codec().encode(bytes, message.type().cast(value));
    }

    private static <M> void handle(Message<M> message, RegistryFriendlyByteBuf bytes, CustomPayloadEvent.Context context) {
        message.handler().accept(message.codec().decode(bytes), context);
    }

    /** The registration chain: play().clientbound().addMain(...).serverbound().addMain(...).build(). */
    public final class Flow {
        private final List<Message<?>> target;

        private Flow(List<Message<?>> target) {
            this.target = target;
        }

        public Flow clientbound() {
            return new Flow(clientbound);
        }

        public Flow serverbound() {
            return new Flow(serverbound);
        }

        public <M> Flow addMain(Class<M> type, StreamCodec<RegistryFriendlyByteBuf, M> codec,
                                BiConsumer<M, CustomPayloadEvent.Context> handler) {
            target.add(new Message<>(type, codec, handler));
            return this;
        }

        public SimpleChannel build() {
            CHANNELS.put(name.toString(), SimpleChannel.this);
            return SimpleChannel.this;
        }
    }
}

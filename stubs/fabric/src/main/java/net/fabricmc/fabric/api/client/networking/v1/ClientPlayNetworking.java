// Stand-in for Fabric API's ClientPlayNetworking: custom payloads between the client and the server it plays on.
// The stand-in host connects the client to the server and hands it the server's payloads.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public final class ClientPlayNetworking {
    private static final Map<CustomPacketPayload.Type<?>, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();
    private static volatile Minecraft client;
    private static volatile Consumer<CustomPacketPayload> toServer = payload -> {
        throw new IllegalStateException("Cannot send " + payload.type().id() + " while not in game");
    };

    private ClientPlayNetworking() {
    }

    public static void send(CustomPacketPayload payload) {
        toServer.accept(payload);
    }

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
            PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type, handler) == null;
    }

    /** Host side: the client joined a server; what it sends goes to {@code toServer}. */
    public static void connect(Minecraft game, Consumer<CustomPacketPayload> toServerSink) {
        client = game;
        toServer = toServerSink;
    }

    /** Host side: whether the client has a receiver for this payload type. */
    public static boolean hasReceiver(CustomPacketPayload.Type<?> type) {
        return RECEIVERS.containsKey(type);
    }

    /** Host side: a payload from the server reaches the client's receiver for its type. */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> void receive(T payload) {
        PlayPayloadHandler<T> handler = (PlayPayloadHandler<T>) RECEIVERS.get(payload.type());
        if (handler != null) handler.receive(payload, () -> client);
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    /**
     * Has only client(); Fabric's Context also gives player() and responseSender().
     */
    public interface Context {
        Minecraft client();
    }
}

// Stand-in for Fabric API's ServerPlayNetworking: custom payloads between the server and the player's client.
// The stand-in host says what the client takes and where clientbound payloads go; payloads pass through their codecs.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public final class ServerPlayNetworking {
    private static final Map<CustomPacketPayload.Type<?>, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();
    private static volatile Predicate<CustomPacketPayload.Type<?>> clientTakes = type -> false;
    private static volatile Consumer<CustomPacketPayload> toClient = payload -> { };

    private ServerPlayNetworking() {
    }

    public static boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        // The player is ignored here and the answer is for the one connected client; Fabric checks
        // that player's own connection.
        return clientTakes.test(type);
    }

    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        // The player is ignored here; Fabric sends to that player's connection only.
        toClient.accept(PayloadTypeRegistry.travel(PayloadTypeRegistry.clientboundPlay(), payload));
    }

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
            PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type, handler) == null;
    }

    /** Host side: the player's client takes the payload types {@code takes} accepts, and gets them in {@code receiver}. */
    public static void connectClient(Predicate<CustomPacketPayload.Type<?>> takes, Consumer<CustomPacketPayload> receiver) {
        clientTakes = takes;
        toClient = receiver;
    }

    /** Host side: a payload from the player's client reaches the server's receiver for its type. */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> void receive(ServerPlayer player, T payload) {
        T arrived = PayloadTypeRegistry.travel(PayloadTypeRegistry.serverboundPlay(), payload);
        PlayPayloadHandler<T> handler = (PlayPayloadHandler<T>) RECEIVERS.get(arrived.type());
        if (handler == null) {
            throw new IllegalStateException("No server receiver for " + arrived.type().id());
        }
        MinecraftServer server = player.level().getServer();
        handler.receive(arrived, new Context() {
            @Override
            public MinecraftServer server() {
                return server;
            }

            @Override
            public ServerPlayer player() {
                return player;
            }
        });
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public interface Context {
        MinecraftServer server();

        ServerPlayer player();
    }
}

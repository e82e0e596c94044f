// Stand-in for Fabric API's PayloadTypeRegistry: the codec of each custom payload type, per direction.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class PayloadTypeRegistry<B> {
    private static final PayloadTypeRegistry<RegistryFriendlyByteBuf> CLIENTBOUND = new PayloadTypeRegistry<>();
    private static final PayloadTypeRegistry<RegistryFriendlyByteBuf> SERVERBOUND = new PayloadTypeRegistry<>();

    private final Map<CustomPacketPayload.Type<?>, StreamCodec<? super B, ?>> codecs = new ConcurrentHashMap<>();

    public static PayloadTypeRegistry<RegistryFriendlyByteBuf> clientboundPlay() {
        return CLIENTBOUND;
    }

    public static PayloadTypeRegistry<RegistryFriendlyByteBuf> serverboundPlay() {
        return SERVERBOUND;
    }

    /**
     * Fabric's register returns the TypeAndCodec; this returns nothing.
     */
    public <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type, StreamCodec<? super B, T> codec) {
        if (codecs.putIfAbsent(type, codec) != null) {
            throw new IllegalArgumentException("Payload type registered twice: " + type.id());
        }
    }

    /** Host side: whether a payload type may travel in this direction. */
    public boolean isRegistered(CustomPacketPayload.Type<?> type) {
        return codecs.containsKey(type);
    }

    /** Host side: reads a payload of the type with this id from the wire. */
    public CustomPacketPayload read(Identifier id, B buf) {
        return codec(new CustomPacketPayload.Type<>(id)).decode(buf);
    }

    /** Host side: writes a payload with its codec and reads it back, as the wire would. */
    @SuppressWarnings("unchecked")
    public static <P extends CustomPacketPayload> P travel(PayloadTypeRegistry<RegistryFriendlyByteBuf> direction, P payload) {
        StreamCodec<? super RegistryFriendlyByteBuf, P> codec =
                (StreamCodec<? super RegistryFriendlyByteBuf, P>) direction.codec(payload.type());
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf();
        codec.encode(buf, payload);
        return codec.decode(buf);
    }

    @SuppressWarnings("unchecked")
    private StreamCodec<? super B, ? extends CustomPacketPayload> codec(CustomPacketPayload.Type<?> type) {
        StreamCodec<? super B, ?> codec = codecs.get(type);
        if (codec == null) {
            throw new IllegalArgumentException("Payload type not registered: " + type.id());
        }
        return (StreamCodec<? super B, ? extends CustomPacketPayload>) codec;
    }
}

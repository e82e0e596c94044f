// Stand-in for Minecraft's ByteBufCodecs: codecs for plain values.
package net.minecraft.network.codec;

import net.minecraft.network.RegistryFriendlyByteBuf;

public interface ByteBufCodecs {
    StreamCodec<RegistryFriendlyByteBuf, Integer> INT = StreamCodec.of(RegistryFriendlyByteBuf::writeInt, RegistryFriendlyByteBuf::readInt);
    StreamCodec<RegistryFriendlyByteBuf, String> STRING_UTF8 = stringUtf8(32767);

    static StreamCodec<RegistryFriendlyByteBuf, String> stringUtf8(int maxLength) {
        // maxLength is ignored here, while Minecraft rejects longer strings.
        return StreamCodec.of(RegistryFriendlyByteBuf::writeUtf, RegistryFriendlyByteBuf::readUtf);
    }
}

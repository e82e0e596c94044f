// Stand-in for Minecraft's RegistryFriendlyByteBuf: a growable byte buffer that payload codecs write to and read from.
package net.minecraft.network;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class RegistryFriendlyByteBuf {
    private byte[] data = new byte[64];
    private int writerIndex;
    private int readerIndex;

    public RegistryFriendlyByteBuf writeInt(int value) {
        for (int shift = 24; shift >= 0; shift -= 8) {
            put((byte) (value >>> shift));
        }
        return this;
    }

    public int readInt() {
        need(4);
        int value = 0;
        for (int i = 0; i < 4; i++) {
            value = value << 8 | data[readerIndex++] & 0xFF;
        }
        return value;
    }

    public RegistryFriendlyByteBuf writeBoolean(boolean value) {
        put((byte) (value ? 1 : 0));
        return this;
    }

    public boolean readBoolean() {
        need(1);
        return data[readerIndex++] != 0;
    }

    public RegistryFriendlyByteBuf writeUtf(String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        // The length goes out as a four-byte int here, whereas Minecraft's buffer writes it as a
        // VarInt.
        writeInt(bytes.length);
        for (byte b : bytes) {
            put(b);
        }
        return this;
    }

    public String readUtf() {
        int length = readInt();
        need(length);
        String value = new String(data, readerIndex, length, StandardCharsets.UTF_8);
        readerIndex += length;
        return value;
    }

    public int readableBytes() {
        return writerIndex - readerIndex;
    }

    private void put(byte b) {
        if (writerIndex == data.length) {
            data = Arrays.copyOf(data, data.length * 2);
        }
        data[writerIndex++] = b;
    }

    private void need(int bytes) {
        if (readableBytes() < bytes) {
            throw new IndexOutOfBoundsException("Need " + bytes + " bytes, " + readableBytes() + " left");
        }
    }
}

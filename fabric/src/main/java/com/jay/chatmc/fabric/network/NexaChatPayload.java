package com.jay.chatmc.fabric.network;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9135;
import net.minecraft.class_9139;

/**
 * Payload containing chat message information: message, sender and type.
 */
public record NexaChatPayload(String message, String sender, int type) implements class_8710 {
    /**
     * Channel id nexa:chat_message.
     */
    public static final class_8710.class_9154<NexaChatPayload> ID = new class_8710.class_9154(class_2960.method_60655("nexa", "chat_message"));

    /**
     * Field order here sets the wire format: message, sender, then type. Any change needs the
     * client and server to be updated together.
     */
    public static final class_9139<class_9129, NexaChatPayload> CODEC = class_9139.method_56436(class_9135.field_48554, NexaChatPayload::message, class_9135.field_48554, NexaChatPayload::sender, class_9135.field_49675, NexaChatPayload::type, NexaChatPayload::new);

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }
}

/*
 * Carries an action preview (title, summary, risk level, timeout) to the client, or a flag telling
 * it to clear the preview. CODEC writes the three strings, then the int, then the boolean, and
 * decode reads them back in that same order, so adding or reordering a field means changing both
 * methods together. forAction builds a live preview and createCleared a clear signal.
 */
package com.jay.chatmc.fabric.network;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/**
 * Payload for action preview sync to clear/update the client preview.
 */
public record NexaActionPayload(String title, String summary, String riskLevel, int timeoutSeconds, boolean isCleared) implements class_8710 {
    public static final class_8710.class_9154<NexaActionPayload> ID = new class_8710.class_9154(class_2960.method_60655("nexa", "action_preview"));

    public static final class_9139<class_9129, NexaActionPayload> CODEC = new class_9139<>() {
        @Override
        public NexaActionPayload decode(class_9129 buf) {
            String title = buf.method_19772();
            String summary = buf.method_19772();
            String riskLevel = buf.method_19772();
            int timeoutSeconds = buf.readInt();
            boolean isCleared = buf.readBoolean();
            return new NexaActionPayload(title, summary, riskLevel, timeoutSeconds, isCleared);
        }

        @Override
        public void encode(class_9129 buf, NexaActionPayload payload) {
            // The write order here must mirror the read order in decode exactly.
            buf.method_10814(payload.title);
            buf.method_10814(payload.summary);
            buf.method_10814(payload.riskLevel);
            buf.method_53002(payload.timeoutSeconds);
            buf.method_52964(payload.isCleared);
        }
    };

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }

    public static NexaActionPayload forAction(String title, String summary, String riskLevel, int timeoutSeconds) {
        return new NexaActionPayload(title, summary, riskLevel, timeoutSeconds, false);
    }

    public static NexaActionPayload createCleared() {
        // Only isCleared carries meaning here; the other fields are filled with empty strings and
        // zero so the codec can still encode them.
        return new NexaActionPayload("", "", "", 0, true);
    }
}

/*
 * An empty server-to-client signal that tells the client to open the Nexa screen. It carries no
 * data, so encode writes nothing and decode always returns a new instance.
 */
package com.jay.chatmc.neoforge.network;

import com.jay.chatmc.neoforge.client.NeoForgeClientHelper;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record NexaOpenGuiPayload() implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<NexaOpenGuiPayload> TYPE = new CustomPacketPayload.Type<>(
            Identifier.fromNamespaceAndPath("nexa", "open_gui"));

    public static final StreamCodec<RegistryFriendlyByteBuf, NexaOpenGuiPayload> CODEC = new StreamCodec<>() {
        @Override
        public NexaOpenGuiPayload decode(RegistryFriendlyByteBuf buf) {
            return new NexaOpenGuiPayload();
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buf, NexaOpenGuiPayload payload) {
        }
    };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(NexaOpenGuiPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // The dist check means the client-only helper is reached only on a physical client.
            if (FMLEnvironment.getDist() == Dist.CLIENT) {
                ClientAccess.openGui();
            }
        });
    }

    /**
     * Keeping the NeoForgeClientHelper reference in a nested class means that class is not loaded
     * until openGui actually runs.
     */
    private static class ClientAccess {
        private static void openGui() {
            NeoForgeClientHelper.openGui();
        }
    }
}

/*
 * Sets up the client side of the Nexa chat: it registers a key binding that opens NexaChatScreen,
 * and two network receivers that copy incoming chat and action payloads into the static
 * NexaClientState, which the screen reads each time it draws. Each receiver logs the payload
 * first, then hands the state change to client().execute, so the update runs on the client rather
 * than inside the receiving callback.
 */
package com.jay.chatmc.fabric.client;

import com.jay.chatmc.fabric.client.gui.NexaChatScreen;
import com.jay.chatmc.fabric.network.NexaActionPayload;
import com.jay.chatmc.fabric.network.NexaChatPayload;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_304;
import net.minecraft.class_3675;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NexaClientFabric implements ClientModInitializer {
    private static final Logger LOGGER = LoggerFactory.getLogger("nexa-client");
    /**
     * Null until onInitializeClient assigns it; the tick handler below reads it, so the
     * registration must come before that handler runs.
     */
    public static class_304 chatKeyBinding;

    @Override
    public void onInitializeClient() {
        chatKeyBinding = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.nexa.chat",
                class_3675.class_307.field_1668,
                GLFW.GLFW_KEY_N,
                "category.nexa.title"
        ));

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // A while loop rather than an if acts on every true result method_1436 gives within
            // one tick, passing a new NexaChatScreen to method_1507 each time.
            while (chatKeyBinding.method_1436()) {
                client.method_1507(new NexaChatScreen());
            }
        });

        ClientPlayNetworking.registerGlobalReceiver(NexaChatPayload.ID, (payload, context) -> {
            LOGGER.info("Received NexaChatPayload: sender={}, message={}, type={}", 
                payload.sender(), payload.message(), payload.type());
            context.client().execute(() -> {
                NexaClientState.MESSAGES.add(new NexaClientState.ChatMessage(
                        payload.message(), 
                        payload.sender(),
                        payload.type()
                ));
                // Type 0 entries start a wait and type 1 entries end it; any other type is stored
                // without touching IS_THINKING, so the screen's thinking indicator stays as it
                // was.
                if (payload.type() == 0) {
                    NexaClientState.IS_THINKING.set(true);
                } else if (payload.type() == 1) {
                    NexaClientState.IS_THINKING.set(false);
                }
                LOGGER.info("Added message to GUI state, total messages: {}, thinking: {}", 
                    NexaClientState.MESSAGES.size(), NexaClientState.IS_THINKING.get());
            });
        });

        // Handle action approval packets
        ClientPlayNetworking.registerGlobalReceiver(NexaActionPayload.ID, (payload, context) -> {
            LOGGER.info("Received NexaActionPayload: title={}, cleared={}", payload.title(), payload.isCleared());
            context.client().execute(() -> {
                // A cleared payload only removes the pending action; its title, summary, risk
                // level and timeout are ignored in that case.
                if (payload.isCleared()) {
                    NexaClientState.clearPendingAction();
                    LOGGER.info("Cleared pending action from GUI");
                } else {
                    NexaClientState.setPendingAction(
                        payload.title(), 
                        payload.summary(), 
                        payload.riskLevel(), 
                        payload.timeoutSeconds()
                    );
                    LOGGER.info("Set pending action in GUI: {}", payload.title());
                }
            });
        });
    }
}

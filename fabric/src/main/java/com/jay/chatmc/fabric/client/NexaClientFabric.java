/*
 * Sets up the client side. It registers the N key under its own category, points
 * NexaClientState.configSender at a sender of NexaConfigUpdatePayload, and opens NexaChatScreen
 * whenever the key is pressed. Four receivers handle server payloads; each logs on arrival and
 * then queues its work on the client executor. There it updates chat messages, the thinking flag
 * or the pending action in NexaClientState, captures and returns a screenshot, or opens the chat
 * screen.
 */
package com.jay.chatmc.fabric.client;

import com.jay.chatmc.client.screen.NexaChatScreen;
import com.jay.chatmc.client.state.NexaClientState;
import com.jay.chatmc.fabric.network.NexaActionPayload;
import com.jay.chatmc.fabric.network.NexaChatPayload;
import com.jay.chatmc.fabric.network.NexaConfigUpdatePayload;
import com.jay.chatmc.fabric.network.NexaOpenGuiPayload;
import com.jay.chatmc.fabric.network.NexaScreenshotRequestPayload;
import com.mojang.blaze3d.platform.InputConstants;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.KeyMapping;
import net.minecraft.resources.Identifier;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NexaClientFabric implements ClientModInitializer {
    private static final Logger LOGGER = LoggerFactory.getLogger("nexa-client");
    /**
     * Assigned in onInitializeClient; null before then.
     */
    public static KeyMapping chatKeyBinding;

    @Override
    public void onInitializeClient() {
        KeyMapping.Category nexaCategory = KeyMapping.Category.register(Identifier.fromNamespaceAndPath("nexa", "title"));
        chatKeyBinding = KeyMappingHelper.registerKeyMapping(new KeyMapping(
            "key.nexa.chat",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_N,
            nexaCategory
        ));

        // Configure send action
        NexaClientState.configSender = cmd -> ClientPlayNetworking.send(
            new NexaConfigUpdatePayload(cmd));

        // Register key press handler
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // The loop drains every click queued since the last tick, so several presses in one
            // tick each open a fresh NexaChatScreen, the last replacing the others.
            while (chatKeyBinding.consumeClick()) {
                // Open chat GUI when the key is pressed
                client.setScreenAndShow(new NexaChatScreen());
            }
        });

        // Register S2C Chat Receiver
        ClientPlayNetworking.registerGlobalReceiver(NexaChatPayload.TYPE, (payload, context) -> {
            // Log received payload for debugging
            LOGGER.info("Received NexaChatPayload: sender={}, message={}, type={}", 
                payload.sender(), payload.message(), payload.chatType());
            
            // NexaClientState is changed only inside client().execute, queued onto the client
            // thread, never in the receiver body itself.
            context.client().execute(() -> {
                // Skip feedback messages (type 2) when feedback is suppressed
                if (payload.chatType() == 2 && NexaClientState.suppressFeedback) {
                    // Returning before the add means a suppressed feedback message never enters
                    // MESSAGES and cannot be shown later.
                    return;
                }
                
                // Add message to chat state
                NexaClientState.MESSAGES.add(new NexaClientState.ChatMessage(payload.message(), payload.sender(), payload.chatType()));
                
                // Update thinking state based on chat type
                if (payload.chatType() == 0) {
                    // Type 0 starts the thinking indicator
                    NexaClientState.IS_THINKING.set(true);
                } else if (payload.chatType() == 1 || payload.chatType() == 3) {
                    // Types 1 and 3 stop the thinking indicator
                    NexaClientState.IS_THINKING.set(false);
                }
                
                // Type 2 and any value other than 0, 1 or 3 are stored without touching
                // IS_THINKING; for example, a type-2 message arriving after a type-0 one leaves
                // the flag true.
                LOGGER.info("Added message to GUI state, total messages: {}, thinking: {}", 
                    NexaClientState.MESSAGES.size(), NexaClientState.IS_THINKING.get());
            });
        });

        // Register S2C Action Receiver (Pending Action State sync)
        ClientPlayNetworking.registerGlobalReceiver(NexaActionPayload.TYPE, (payload, context) -> {
            LOGGER.info("Received NexaActionPayload: title={}, cleared={}", 
                payload.title(), payload.isCleared());
            
            context.client().execute(() -> {
                // When isCleared is true the other payload fields are ignored.
                if (payload.isCleared()) {
                    NexaClientState.clearPendingAction();
                    LOGGER.info("Cleared pending action from GUI");
                } else {
                    // Fields are passed through as received, with no checks here.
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

        // Handler for screenshot requests from server
        ClientPlayNetworking.registerGlobalReceiver(NexaScreenshotRequestPayload.TYPE, (payload, context) -> {
            LOGGER.info("Received NexaScreenshotRequestPayload: requestId={}", payload.requestId());
            context.client().execute(() -> {
                // The request id is passed on so the reply can complete the server's future stored
                // under the same id in PENDING_SCREENSHOTS.
                ScreenshotHelper.captureScreenshotAndSend(context.client(), payload.requestId());
            });
        });

        // Handler for server opening GUI
        ClientPlayNetworking.registerGlobalReceiver(NexaOpenGuiPayload.TYPE, (payload, context) -> {
            LOGGER.info("Received NexaOpenGuiPayload");
            context.client().execute(() -> {
                // Nothing in the payload is read; any open screen is replaced by a new
                // NexaChatScreen.
                context.client().setScreenAndShow(new NexaChatScreen());
            });
        });
    }
}

/*
 * Drives the mod end to end through one shared server, player and world, in a fixed order. Each
 * test types commands as the player through the console and pumps the server until the expected
 * chat line shows up. It then checks world state, the saved location data or the payloads captured
 * for the client. Setup points the mod at a local AI server through a system property, and hooks
 * the player's connection so clientbound payloads are recorded and screenshot requests get an
 * immediate reply. Later tests rely on state left by earlier ones, such as agent mode, cooldown
 * and time of day, so their order matters.
 */
package com.jay.chatmc.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jay.chatmc.common.data.WorldLocationData;
import com.jay.chatmc.common.model.BlockPosition;
import com.jay.chatmc.fabric.network.NexaActionPayload;
import com.jay.chatmc.fabric.network.NexaChatPayload;
import com.jay.chatmc.fabric.network.NexaOpenGuiPayload;
import com.jay.chatmc.fabric.network.NexaScreenshotRequestPayload;
import com.jay.chatmc.fabric.network.NexaScreenshotResponsePayload;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import standin.ai.AiProxyServer;
import standin.fabric.FabricHost;

/**
 * Every job through the mod's Fabric wiring: the stand-in Fabric host reads fabric.mod.json, runs
 * NexaFabricMod.onInitialize, registers the commands and joins Steve; the AI stand-in answers. The
 * player's client is a stand-in that takes the mod's payloads (or none, for a vanilla client) and
 * answers screenshot requests.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class NexaFabricModTest {
    /**
     * The field is static, so JUnit makes one temporary directory for the whole class; the host
     * keeps the world there and data() reloads saved locations from it.
     */
    @TempDir
    static Path world;
    static AiProxyServer ai;
    static FabricHost host;
    static MinecraftServer server;
    static ServerPlayer player;
    static UUID id;
    /**
     * Read by the payload filter and flipped by tests; volatile so a write from the test thread is
     * visible to whichever thread runs the filter.
     */
    static volatile boolean vanillaClient;
    /**
     * Every payload the client accepted, across all tests; nothing clears it, so tests compare
     * counts before and after or search the whole list.
     */
    static final List<CustomPacketPayload> toClient = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the system pick a free port; the version given here is the one the join test
        // expects in the update notice.
        ai = AiProxyServer.start(0, "9.9.9");
        // Set before FabricHost.start, which runs the mod's initializer, so the property is
        // already in place then.
        System.setProperty("nexa.proxyBase", ai.baseUrl());
        host = FabricHost.start(world);
        server = host.server;
        player = host.player;
        id = player.getUUID();
        // The first function decides whether the client accepts a payload type: nothing while
        // vanillaClient is set, otherwise any type registered as clientbound play. Accepted
        // payloads are passed to the second function.
        ServerPlayNetworking.connectClient(type -> !vanillaClient && PayloadTypeRegistry.clientboundPlay().isRegistered(type), payload -> {
            toClient.add(payload);
            if (payload instanceof NexaScreenshotRequestPayload request) {
                // Replies at once with a response that echoes the request's id, so
                // analyzeScreenshot in test 3 gets an answer without a real client.
                ServerPlayNetworking.receive(player, new NexaScreenshotResponsePayload(request.requestId(), "aGVsbG8="));
            }
        });
    }

    @AfterAll
    static void stopAi() {
        ai.stop();
    }

    /**
     * Types the line as the player and waits until a line received since then contains the text
     * and no AI answer is still pending.
     */
    static List<String> type(String line, String expect) {
        // Only lines after this index count, so text left by earlier commands can't satisfy the
        // wait.
        int before = player.received().size();
        host.console.handle(line);
        // Both conditions must hold, because a matching line can arrive while an AI answer is
        // still pending, and that answer would then spill into the next call's lines.
        boolean seen = server.pumpUntil(() -> since(before).stream().anyMatch(l -> l.contains(expect))
                && !NexaFabricMod.getService().isResponsePending(id), 10_000);
        assertTrue(seen, "after " + line + " expected '" + expect + "' in " + since(before));
        // Returns every line since the command, including any after the awaited one, so callers
        // can check other lines too.
        return since(before);
    }

    static List<String> since(int index) {
        List<String> all = player.received();
        // Returns a subList view of whatever list received() gives, taken from the index to its
        // current end.
        return all.subList(index, all.size());
    }

    static WorldLocationData data() {
        // Loads afresh from the world directory on each call, so assertions see what the mod has
        // saved.
        return WorldLocationData.load(world);
    }

    static long count(Class<?> payloadClass) {
        // Counts over the whole run, which is why tests take a count before acting and compare
        // against it.
        return toClient.stream().filter(payloadClass::isInstance).count();
    }

    @Test
    @Order(1)
    void joinBringsUpdateNoticeOncePerDayAndGreeting() {
        assertEquals("1.0.0", NexaFabricMod.getModVersion());
        assertTrue(server.pumpUntil(() -> player.received().stream().anyMatch(l -> l.contains("Welcome the player Steve")), 10_000));
        assertTrue(player.received().contains("[Nexa] New version available: 9.9.9! [Click to update](https://downloads.example/mod-page)"));
        // Leaving and rejoining on the same day must not repeat the notice, so the count below
        // stays at 1.
        host.console.leave();
        host.console.join();
        assertEquals(1, player.received().stream().filter(l -> l.contains("New version available")).count());
    }

    @Test
    @Order(2)
    void chatReplyGoesToChatAndToAModdedClientOnly() {
        List<String> got = type("/nexa hello there", "Nexa: You said \"hello there\"");
        assertTrue(got.contains("<Steve> hello there"));
        assertTrue(toClient.stream().anyMatch(p -> p instanceof NexaChatPayload c
                && c.chatType() == 1 && c.sender().equals("Nexa") && c.message().contains("hello there")));
        // From here the client accepts no payloads, so the chat-payload count must stay where it
        // was, even though the reply and the mode command still produce chat lines.
        vanillaClient = true;
        try {
            long before = count(NexaChatPayload.class);
            type("/nexa plain chat", "Nexa: You said \"plain chat\"");
            type("/nex-config mode show", "Nexa agent mode:");
            assertEquals(before, count(NexaChatPayload.class));
        } finally {
            vanillaClient = false;
        }
    }

    @Test
    @Order(3)
    void toolsRunOnTheWorld() {
        ServerLevel level = server.overworld();
        // Autonomous mode lets tool calls run at once; test 5 switches to ask mode, where they
        // wait for confirmation.
        type("/nex-config mode autonomous", "Autonomous");
        type("/nexa teleport x=10 y=70 z=-5", "teleport returned");
        // Integer target 10, 70, -5 lands at the block centre: 10+0.5=10.5, 70+0.5=70.5,
        // -5+0.5=-4.5.
        assertEquals(new Vec3(10.5, 70.5, -4.5).toString(), player.position().toString());
        type("/nexa timeSet preset=night", "timeSet returned");
        // The night preset gives day time 13000; test 5 relies on it still being 13000 after a
        // cancelled timeSet.
        assertEquals(13000, level.getDayTime());
        type("/nexa weather type=thunder", "weather returned");
        assertTrue(level.isThundering());
        type("/nexa giveEffect effect=speed duration=30", "giveEffect returned");
        assertTrue(player.getActiveEffects().stream().anyMatch(e -> e.effect().getPath().equals("speed")));
        // Box around the teleport target 10, 70, -5: x 0 to 20, y 60 to 80, z -15 to 5, so zombies
        // spawned near the player fall inside it.
        AABB around = new AABB(0, 60, -15, 20, 80, 5);
        int before = level.getEntities(player, around).size();
        type("/nexa spawnEntity entity=zombie count=2", "spawnEntity returned");
        assertEquals(before + 2, level.getEntities(player, around).size());
        type("/nexa saveLocation name=home", "saveLocation returned");
        // The saved position holds the block coordinates, without the 0.5 offsets of the player's
        // position.
        assertEquals(new BlockPosition(10, 70, -5), data().playerLocations().get(id).get("home"));
        type("/nexa getNearbyEntities radius=20", "{\"name\":\"cow\",\"category\":\"passive\"");
        type("/nexa locate biome=desert", "Located biome minecraft:desert");
        type("/nexa analyzeScreenshot", "analyzeScreenshot returned");
        assertTrue(toClient.stream().anyMatch(p -> p instanceof NexaScreenshotRequestPayload));
    }

    @Test
    @Order(4)
    void locateLooksStructuresUpByTagThenById() {
        type("/nexa locate structureType=village", "Located structure #minecraft:village at [160, ~, -120]");
        type("/nexa locate structureType=stronghold", "Located structure minecraft:stronghold at [-1100, ~, 900]");
    }

    @Test
    @Order(5)
    void askBeforeActWaitsForConfirmOrCancel() {
        type("/nex-config mode ask", "Ask-before-act");
        type("/nex-config limits cooldown 0", "cooldown to 0s");
        // In ask mode the tool doesn't run yet: the reply carries confirm and cancel links, and an
        // action payload with a positive timeout goes to the client.
        type("/nexa teleport x=1 y=80 z=1", "Respond: [Yes](/nexa confirm) [No](/nexa cancel)");
        assertTrue(toClient.stream().anyMatch(p -> p instanceof NexaActionPayload a && !a.isCleared() && a.timeoutSeconds() > 0));
        type("/nexa confirm", "teleport returned OK");
        // Confirming runs the held teleport: 1, 80, 1 becomes 1.5, 80.5, 1.5, and a cleared action
        // payload follows.
        assertEquals(new Vec3(1.5, 80.5, 1.5).toString(), player.position().toString());
        assertTrue(toClient.stream().anyMatch(p -> p instanceof NexaActionPayload a && a.isCleared()));

        type("/nexa timeSet preset=day", "[Yes](/nexa confirm)");
        type("/nexa cancel", "Denied 1 pending action.");
        // Cancelling drops the held timeSet, so the day time is still the 13000 set in test 3.
        assertEquals(13000, server.overworld().getDayTime());
    }

    @Test
    @Order(6)
    void guiCommandsOpenTheScreenOnlyOnAModdedClient() {
        long before = count(NexaOpenGuiPayload.class);
        // Sent straight to the console because no chat line is awaited; each of the two command
        // names adds one open-GUI payload.
        host.console.handle("/nexa-gui");
        host.console.handle("/nex-gui");
        assertEquals(before + 2, count(NexaOpenGuiPayload.class));
        vanillaClient = true;
        try {
            // With payloads refused, the command answers in chat instead of sending the screen.
            type("/nexa-gui", "Could not open GUI: client does not support Nexa GUI packets.");
        } finally {
            vanillaClient = false;
        }
    }

    @Test
    @Order(7)
    void configCommands() {
        type("/nex-config mode bogus", "Unknown mode: bogus");
        type("/nex-config mode auto", "Personal Nexa mode set to Autonomous.");
        // The argument parser rejects 99 before the command runs; its message names the upper
        // bound of 15.
        type("/nex-config limits maxrequests 99", "Integer must not be more than 15, found 99");
        type("/nex-config limits maxrequests 5", "Set max API requests per prompt to 5.");
        type("/nex-config custom name Buddy", "Custom AI name set to: Buddy");
        type("/nexa ahoy", "Buddy: You said \"ahoy\"");
        type("/nex-config custom reset", "Custom settings reset to defaults");
        // At permission level 0 the custom-name subcommand doesn't parse, while limits status
        // still runs and shows the 5 set above. The finally block restores level 4 so later tests
        // keep full access.
        player.setPermissionLevel(0);
        try {
            type("/nex-config custom name Bob", "Unknown or incomplete command");
            type("/nex-config limits status", "Max requests per prompt: 5");
        } finally {
            player.setPermissionLevel(4);
        }
        type("/nex-config feedback great mod", "Thank you for your feedback!");
        // Feedback reaches the AI server on its own schedule, so the server is pumped until the
        // server has recorded it.
        assertTrue(server.pumpUntil(() -> ai.feedback().stream().anyMatch(f -> f.contains("great mod")), 10_000));
        type("/nex-config automessages status", "Auto messages: ON");
        type("/nex-config clearchat", "Nexa: Chat history cleared.");
    }

    @Test
    @Order(8)
    void byokCommands() {
        type("/nex-byok toggle enable", "BYOK mode enabled.");
        type("/nex-byok provider openai", "BYOK provider set to: OpenAI");
        type("/nex-byok apikey sk-test", "API key set.");
        type("/nex-byok provider custom", "BYOK provider set to: Custom (OpenAI-compatible)");
        // Points the custom provider at the local AI server, so the connection test below calls
        // it.
        type("/nex-byok endpoint " + ai.baseUrl() + "/v1", "Custom endpoint set to: " + ai.baseUrl() + "/v1");
        type("/nex-byok model test-model", "Model set to: test-model");
        type("/nex-byok tools disable", "Tools disabled for BYOK mode.");
        type("/nex-byok test", "Connection");
        type("/nex-byok status", "BYOK mode: enabled");
        // BYOK is switched off again so later tests go back to the default path.
        type("/nex-byok toggle disable", "BYOK mode disabled.");
    }

    @Test
    @Order(9)
    void configUpdateFromTheClientRunsAsThePlayerWithoutChatOutput() {
        int before = player.received().size();
        // A line starting with config takes the client's config-update route; type() isn't used
        // because no chat reply is expected.
        host.console.handle("config /nex-config automessages disable");
        assertTrue(server.pumpUntil(() -> !data().isAutoMessagesEnabled(), 10_000));
        // Runs tasks still queued after the setting changed, so any chat output they send arrives
        // before the check below.
        server.runQueuedTasks();
        assertTrue(since(before).stream().noneMatch(l -> l.contains("Auto messages")), since(before).toString());
    }

    @Test
    @Order(10)
    void leaveClearsHistoryAndDeathIsRecorded() {
        type("/nexa remember me", "Nexa: You said");
        host.console.leave();
        // Leaving removes the player's entry from the conversation map, so the remembered line is
        // gone.
        assertFalse(NexaFabricMod.getService().stateManager.conversationMap().containsKey(id));
        host.console.join();
        player.teleportTo(-30, 65, 42);
        // The death is stored as the block position of the teleport just before it.
        host.console.die();
        assertEquals(new BlockPosition(-30, 65, 42), data().deathLocations().get(id));
    }
}

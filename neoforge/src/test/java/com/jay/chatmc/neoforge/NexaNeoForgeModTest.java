/*
 * Runs the NeoForge mod through ordered tests that share one host, server, player and world for
 * the whole class, so each test starts from what the last one left. For example, test 3 sets
 * autonomous mode and test 4 switches to ask; the cooldown of 0 set in test 4 shows up in test 7's
 * status line; and the last test stops the server. type sends a console line as the player, pumps
 * the server until a newly received line holds the expected text, and returns the new lines for
 * more checks. data() reloads saved world state from disk on each call. Some tests also look into
 * the mod's service state manager and AI client.
 */
package com.jay.chatmc.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jay.chatmc.common.data.WorldLocationData;
import com.jay.chatmc.common.model.BlockPosition;
import com.jay.chatmc.neoforge.network.NexaActionPayload;
import com.jay.chatmc.neoforge.network.NexaOpenGuiPayload;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.suggestion.Suggestion;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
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
import standin.neoforge.NeoForgeHost;

/**
 * Every job through the mod's own wiring: the stand-in NeoForge host loads the mod from its
 * neoforge.mods.toml, starts the server and logs Steve in; the AI stand-in answers.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class NexaNeoForgeModTest {
    /**
     * Static, so one directory serves the whole class and saved data builds up across tests.
     */
    @TempDir
    static Path world;
    static AiProxyServer ai;
    static NeoForgeHost host;
    static MinecraftServer server;
    static ServerPlayer player;
    static UUID id;

    @BeforeAll
    static void start() throws Exception {
        // The join test expects this version, "9.9.9", in the update notice.
        ai = AiProxyServer.start(0, "9.9.9");
        // Must be set before NeoForgeHost.start loads the mod.
        System.setProperty("nexa.proxyBase", ai.baseUrl());
        host = NeoForgeHost.start(world);
        server = host.server;
        player = host.player;
        id = player.getUUID();
    }

    @AfterAll
    static void stopAi() {
        ai.stop();
    }

    /** Types the line as the player and waits until a line received since then contains the text. */
    static List<String> type(String line, String expect) {
        // Taken before the line is sent, so only output it caused is searched and returned.
        int before = player.received().size();
        host.console.handle(line);
        boolean seen = server.pumpUntil(() -> since(before).stream().anyMatch(l -> l.contains(expect)), 10_000);
        assertTrue(seen, "after " + line + " expected '" + expect + "' in " + since(before));
        // Returns every new line, including those after the match, which the preview check in test
        // 4 uses.
        return since(before);
    }

    static List<String> since(int index) {
        List<String> all = player.received();
        return all.subList(index, all.size());
    }

    static WorldLocationData data() {
        // Loads from disk on each call, so it shows what the mod has saved so far.
        return WorldLocationData.load(world);
    }

    @Test
    @Order(1)
    void joinBringsUpdateNoticeAndGreeting() {
        // The join happened in BeforeAll, and the greeting may arrive later, so the server is
        // pumped until it appears.
        assertTrue(server.pumpUntil(() -> player.received().stream().anyMatch(l -> l.contains("Welcome the player Steve")), 10_000));
        // Not pumped: the notice must already be there once the greeting has arrived.
        assertTrue(player.received().stream().anyMatch(l -> l.contains("New version available: 9.9.9! [Click to update](https://")));
    }

    @Test
    @Order(2)
    void chatGetsReplyAndIsKeptInHistory() {
        List<String> got = type("/nexa hello there", "Nexa: You said \"hello there\"");
        assertTrue(got.contains("<Steve> hello there"));
        // Test 10 later checks that this same conversation entry is removed on leave.
        assertFalse(NexaNeoForgeMod.getService().stateManager.conversationMap().get(id).isEmpty());
    }

    @Test
    @Order(3)
    void namedToolsRunOnTheWorld() {
        ServerLevel level = server.overworld();
        // Autonomous mode lets every tool below run without asking for confirmation.
        type("/nex-config mode autonomous", "Autonomous");
        type("/nexa teleport x=10 y=70 z=-5", "returned");
        // Teleporting to 10, 70, -5 puts the player at 10.5, 70.5, -4.5, the centre of that block;
        // the positions are compared as strings.
        assertEquals(new Vec3(10.5, 70.5, -4.5).toString(), player.position().toString());
        type("/nexa timeSet preset=night", "returned");
        assertEquals(13000, level.getDayTime());
        type("/nexa weather type=thunder", "returned");
        assertTrue(level.isThundering());
        type("/nexa giveEffect effect=speed duration=30", "returned");
        assertTrue(player.getActiveEffects().stream().anyMatch(e -> e.effect().getPath().equals("speed")));
        // The box spans x 0..20, y 60..80 and z -15..5, which holds the player at 10, 70, -5.
        AABB around = new AABB(0, 60, -15, 20, 80, 5);
        int before = level.getEntities(player, around).size();
        type("/nexa spawnEntity entity=zombie count=2", "returned");
        // Exactly two more entities in the box means both zombies spawned near the player.
        assertEquals(before + 2, level.getEntities(player, around).size());
        type("/nexa saveLocation name=home", "returned");
        // The saved spot is the block the player stands on after the earlier teleport.
        assertEquals(new BlockPosition(10, 70, -5), data().playerLocations().get(id).get("home"));
        type("/nexa listSavedLocations", "{\"name\":\"home\",\"position\":{\"x\":10,\"y\":70,\"z\":-5}}");
        type("/nexa locate structureType=village_plains", "Located structure minecraft:village_plains at [160, ~, -120]");
        type("/nexa locate biome=desert", "Located biome minecraft:desert");
        type("/nexa getNearbyEntities radius=20", "{\"name\":\"cow\",\"category\":\"passive\"");
        // Deep underground the search box still reaches around the player.
        type("/nexa teleport x=10 y=-40 z=-5", "returned");
        type("/nexa spawnEntity entity=zombie count=1", "returned");
        // After the teleport to y -40, the zombie spawned there must show up as hostile within
        // radius 20.
        type("/nexa getNearbyEntities radius=20", "{\"name\":\"zombie\",\"category\":\"hostile\"");
        type("/nexa getGameRules", "{\"name\":\"keepInventory\",\"value\":\"false\"}");
    }

    @Test
    @Order(4)
    void askBeforeActWaitsForConfirmOrCancelAndExpires() {
        // The short form "ask" is accepted for Ask-before-act, as "auto" is for Autonomous in test
        // 6.
        type("/nex-config mode ask", "Ask-before-act");
        // Test 7's status line says the cooldown applies only in Ask-before-act, so it is set to 0
        // here so it cannot hold back these back-to-back requests.
        type("/nex-config limits cooldown 0", "cooldown to 0s");
        List<String> preview = type("/nexa teleport x=1 y=80 z=1", "Respond: [Yes](/nexa confirm) [No](/nexa cancel)");
        assertTrue(preview.stream().anyMatch(l -> l.startsWith("Nexa wants to teleport you")));
        // An uncleared NexaActionPayload shows the client was also sent the pending action.
        assertTrue(host.payloads.stream().anyMatch(p -> p instanceof NexaActionPayload a && !a.isCleared()));
        type("/nexa confirm", "teleport returned OK");
        // The confirmed teleport to 1, 80, 1 lands at the block centre, 1.5, 80.5, 1.5.
        assertEquals(new Vec3(1.5, 80.5, 1.5).toString(), player.position().toString());

        type("/nexa timeSet preset=day", "[Yes](/nexa confirm)");
        type("/nexa cancel", "Denied 1 pending action.");
        // Still 13000 from the night preset in test 3, because the cancelled day preset never ran.
        assertEquals(13000, server.overworld().getDayTime());

        // An approval left unanswered for 30 seconds can no longer be confirmed.
        type("/nexa timeSet preset=day", "[Yes](/nexa confirm)");
        // One second past the 30-second limit; the 32-second cap on pumpUntil leaves room for the
        // deadline to pass.
        long deadline = System.currentTimeMillis() + 31_000;
        server.pumpUntil(() -> System.currentTimeMillis() > deadline, 32_000);
        type("/nexa confirm", "The pending action request expired.");
        assertEquals(13000, server.overworld().getDayTime());
    }

    @Test
    @Order(5)
    void guiCommandsSendTheOpenGuiPayload() {
        // Payloads build up over the whole class, so the count is taken relative to this starting
        // value.
        long before = host.payloads.stream().filter(p -> p instanceof NexaOpenGuiPayload).count();
        host.console.handle("/nexa-gui");
        host.console.handle("/nex-gui");
        assertEquals(before + 2, host.payloads.stream().filter(p -> p instanceof NexaOpenGuiPayload).count());
    }

    @Test
    @Order(6)
    void configModeFeedbackClearchatAndAutoMessages() {
        // Ask-before-act is still set from test 4.
        type("/nex-config mode show", "Nexa agent mode: Ask-before-act");
        type("/nex-config mode bogus", "Unknown mode: bogus");
        type("/nex-config mode auto", "Personal Nexa mode set to Autonomous.");
        type("/nex-config feedback great mod", "Thank you for your feedback!");
        // Feedback is posted in the background, so the server is pumped for up to 5 seconds until
        // the proxy has it.
        assertTrue(server.pumpUntil(() -> ai.feedback().stream().anyMatch(f -> f.contains("great mod")), 5_000));
        type("/nex-config clearchat", "Nexa: Chat history cleared.");
        type("/nex-config automessages disable", "Auto messages disabled.");
        type("/nex-config automessages status", "Auto messages: OFF");
        // The disabled setting is saved to world data, and the next line turns it back on for
        // later tests.
        assertFalse(data().isAutoMessagesEnabled());
        type("/nex-config automessages enable", "Auto messages enabled.");
    }

    @Test
    @Order(7)
    void limitsNeedAdminAndStayInRange() {
        // 99 is over the cap of 15, so the command tree rejects it.
        type("/nex-config limits maxrequests 99", "Integer must not be more than 15, found 99");
        type("/nex-config limits cooldown -1", "Integer must not be less than 0, found -1");
        type("/nex-config limits maxrequests 5", "Set max API requests per prompt to 5.");
        // The cooldown of 0 set in test 4 is still in effect.
        type("/nex-config limits status", "Max requests per prompt: 5, Cooldown (Ask-before-act only): 0s");
        player.setPermissionLevel(0);
        try {
            type("/nex-config limits maxrequests 7", "Unknown or incomplete command");
            type("/nex-config custom name Bob", "Unknown or incomplete command");
            // status stays open to non-admins and still shows 5, so the rejected 7 was never
            // applied.
            type("/nex-config limits status", "Max requests per prompt: 5");
        } finally {
            // Done in finally so later tests keep admin rights even if an assertion above fails.
            player.setPermissionLevel(4);
        }
    }

    @Test
    @Order(8)
    void customNameAndPrompt() {
        type("/nex-config custom name Buddy", "Custom AI name set to: Buddy");
        type("/nex-config custom prompt You are a pirate.", "Custom personality prompt updated");
        // 17 is the length of "You are a pirate.".
        type("/nex-config custom show", "Name=Buddy, Personality=17 chars");
        // The reply now carries the custom name instead of Nexa.
        type("/nexa ahoy", "Buddy: You said \"ahoy\"");
        type("/nex-config custom reset", "Custom settings reset to defaults");
        assertEquals("Nexa", data().customAiName());
    }

    @Test
    @Order(9)
    void byokSettingsAndConnectionTest() {
        type("/nex-byok status", "BYOK mode: disabled");
        // Provider changes are refused while BYOK is off.
        type("/nex-byok provider custom", "Enable BYOK mode first");
        type("/nex-byok toggle enable", "BYOK mode enabled.");
        type("/nex-byok provider openai", "BYOK provider set to: OpenAI");
        CommandDispatcher<CommandSourceStack> dispatcher = server.getCommands().getDispatcher();
        // Asks the command dispatcher for suggestions for the model argument after OpenAI is
        // chosen, and collects their texts.
        List<String> models = dispatcher.getCompletionSuggestions(dispatcher.parse("nex-byok model ", player.createCommandSourceStack()))
                .join().getList().stream().map(Suggestion::getText).toList();
        assertTrue(models.contains("gpt-4o-mini"), models.toString());

        type("/nex-byok model test-model", "Model set to: test-model");
        // A local provider needs no key.
        type("/nex-byok provider ollama", "BYOK provider set to: Ollama");
        type("/nex-byok endpoint " + ai.baseUrl() + "/local/v1", "Custom endpoint set to: " + ai.baseUrl() + "/local/v1");
        type("/nex-byok test", "Connection successful!");
        type("/nex-byok provider openai", "BYOK provider set to: OpenAI");
        type("/nex-byok endpoint " + ai.baseUrl() + "/v1", "Custom endpoint set to: " + ai.baseUrl() + "/v1");
        // With OpenAI and no API key set, the connection test reports the setup as incomplete.
        type("/nex-byok test", "Configuration incomplete");
        type("/nex-byok apikey sk-test", "API key set.");
        type("/nex-byok tools disable", "Tools disabled for BYOK mode.");
        // With a key set and tools off, the OpenAI setup now passes the test.
        type("/nex-byok test", "Connection successful!");
        // The model set earlier survives the switches of provider and endpoint.
        assertEquals("test-model", data().getByokConfig(id).model());
        type("/nex-byok toggle disable", "BYOK mode disabled.");
    }

    @Test
    @Order(10)
    void historyIsClearedOnLeaveAndJoin() {
        type("/nexa remember me", "Nexa: You said");
        host.console.leave();
        // Leaving removes the player's conversation entry.
        assertFalse(NexaNeoForgeMod.getService().stateManager.conversationMap().containsKey(id));
        // A conversation is created again so the next step can show that joining also clears it.
        NexaNeoForgeMod.getService().stateManager.getOrCreateConversation(id);
        host.console.join();
        assertFalse(NexaNeoForgeMod.getService().stateManager.conversationMap().containsKey(id));
    }

    @Test
    @Order(11)
    void deathLocationIsSaved() {
        player.teleportTo(-30, 65, 42);
        host.console.die();
        // Whole-number coordinates, so the saved block position matches them exactly.
        assertEquals(new BlockPosition(-30, 65, 42), data().deathLocations().get(id));
    }

    @Test
    @Order(12)
    void stopShutsTheServiceDown() {
        // Last in order, because stopping the shared server ends the class's host.
        host.console.stop();
        assertFalse(server.isRunning());
        // Stopping the server must also shut down the AI client's executor.
        assertTrue(NexaNeoForgeMod.getAiClient().executor().isShutdown());
    }
}

/*
 * Checks the Forge mod end to end on a dedicated-server host. Every test starts a fresh host on
 * its own temporary world directory, then types command lines as the player through the console
 * and pumps the server until an expected chat line shows up. One AI proxy is started for the whole
 * class, and its address is published through the nexa.proxyBase system property before any host
 * starts. The type helper first waits until the player has no response pending, so each check
 * counts only output that its own line caused. Some assertions also read saved world data back
 * from disk and inspect weather, effects or position.
 */
package com.jay.chatmc.forge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jay.chatmc.common.data.WorldLocationData;
import com.jay.chatmc.common.model.BlockPosition;
import com.jay.chatmc.forge.network.NexaOpenGuiPacket;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.ai.AiProxyServer;
import standin.forge.ForgeHost;

/** Each test loads the mod from mods.toml on the stand-in dedicated server; Steve (op) has joined. */
class NexaForgeModTest {
    /**
     * Shared by all tests; its feedback() list collects posted feedback and is polled in
     * configSubcommands.
     */
    private static AiProxyServer ai;
    /**
     * Replaced in every test by startServer, which builds it over that test's fresh temporary
     * world.
     */
    private ForgeHost host;
    @TempDir
    Path world;

    @BeforeAll
    static void startAi() {
        // The join test expects this version string, "9.9.9", in the update notice.
        ai = AiProxyServer.start(0, "9.9.9");
        // BeforeAll runs before every BeforeEach, so this is set before ForgeHost.start loads the
        // mod.
        System.setProperty("nexa.proxyBase", ai.baseUrl());
    }

    @AfterAll
    static void stopAi() {
        ai.stop();
    }

    @BeforeEach
    void startServer() throws Exception {
        host = ForgeHost.start(world);
    }

    @AfterEach
    void stopServer() {
        // Stops each test's host before the next test builds a new one.
        host.console.stop();
    }

    /** Types a line once Nexa has finished the last answer, and waits for a chat line containing {@code expected}. */
    private void type(String line, String expected) {
        // The result is ignored, so after 10 seconds the line is typed even if an answer is still
        // pending.
        host.server.pumpUntil(() -> !NexaForgeMod.getService().isResponsePending(host.player.getUUID()), 10_000);
        // Only lines after this index are searched, so older output with the same text cannot
        // satisfy the check.
        int from = host.player.received().size();
        host.console.handle(line);
        await(from, expected);
    }

    private void await(int from, String expected) {
        // pumpUntil returns false on timeout, and the lazily built message then lists only the
        // lines received since from.
        assertTrue(host.server.pumpUntil(() -> seen(from, expected), 10_000),
                () -> "no '" + expected + "' in " + host.player.received().subList(from, host.player.received().size()));
    }

    private boolean seen(int from, String expected) {
        List<String> lines = host.player.received();
        // This is a substring match, so expected may be any fragment of a longer chat line.
        return lines.subList(from, lines.size()).stream().anyMatch(l -> l.contains(expected));
    }

    @Test
    void configUpdatePacketRunsTheClientsCommandLineAsThePlayer() {
        int from = host.player.received().size();
        // The command line comes without a slash, as the client sends it, and runQueuedTasks lets
        // the server run the scheduled work before the check.
        host.fromClient("nex-config mode autonomous");
        host.server.runQueuedTasks();
        // The packet path must not echo the command's reply, but the later mode show proves that
        // the mode still changed.
        assertFalse(seen(from, "Personal Nexa mode set to"), "the packet's command output is suppressed");
        type("/nex-config mode show", "Nexa agent mode: Autonomous");
    }

    @Test
    void chatIsEchoedAndAnswered() {
        type("/nexa hello there", "You said \"hello there\"");
        // Unlike type's substring check, the player's echoed chat must match this whole line
        // exactly.
        assertTrue(host.player.received().contains("<Steve> hello there"));
    }

    @Test
    void autonomousModeRunsWorldToolsAtOnce() {
        ServerLevel level = host.server.overworld();
        type("/nex-config mode autonomous", "Personal Nexa mode set to Autonomous.");
        // "returned OK" with no Yes/No prompt shows that tools run at once after the switch to
        // autonomous.
        type("/nexa weather type=thunder", "weather returned OK");
        assertTrue(level.isThundering());
        type("/nexa locate structureType=village_plains", "Located structure minecraft:village_plains at [160, ~, -120]");
        type("/nexa giveEffect effect=speed durationSeconds=30 amplifier=1", "giveEffect returned OK");
        assertEquals(1, host.player.getActiveEffects().size());
        type("/nexa spawnEntity entity=pig count=2 x=1 y=64 z=1", "spawnEntity returned OK");
        // Only the opening fields of the cow entry are matched, so other fields and other entities
        // do not affect the result.
        type("/nexa getNearbyEntities", "{\"name\":\"cow\",\"category\":\"passive\"");
        type("/nexa saveLocation name=home", "saveLocation returned OK");
        // The location is read back through WorldLocationData.load, which shows it was saved under
        // the player's UUID and then under the name home.
        assertEquals(new BlockPosition(0, 64, 0), WorldLocationData.load(world).playerLocations().get(host.player.getUUID()).get("home"));
    }

    @Test
    void askBeforeActWaitsForYesOrNo() {
        // Taken before the request so the test can show that cancelling left the time unchanged.
        long time = host.server.overworld().getDayTime();
        // A fresh host starts in Ask-before-act, so the tool only posts a Yes/No prompt.
        type("/nexa timeSet preset=night", "Respond: [Yes](/nexa confirm) [No](/nexa cancel)");
        type("/nexa cancel", "Denied 1 pending action.");
        assertEquals(time, host.server.overworld().getDayTime());

        // This second round approves, and the player's block position must then equal the
        // requested 10, 70, -5.
        type("/nexa teleport x=10 y=70 z=-5", "[Yes](/nexa confirm)");
        type("/nexa confirm", "teleport returned OK");
        assertEquals(new BlockPos(10, 70, -5), host.player.blockPosition());
    }

    @Test
    void guiCommandsSendTheOpenGuiPacket() {
        host.console.handle("/nexa-gui");
        host.console.handle("/nex-gui");
        // Exactly two, one for each of the two aliases typed above.
        assertEquals(2, host.packets.stream().filter(p -> p instanceof NexaOpenGuiPacket).count());
    }

    @Test
    void configSubcommands() throws InterruptedException {
        type("/nex-config clearchat", "Chat history cleared.");
        type("/nex-config feedback too slow", "Thank you for your feedback!");
        // Up to 100 polls at 50 ms each, about 5 seconds, before the list is checked.
        for (int i = 0; i < 100 && ai.feedback().isEmpty(); i++) {
            Thread.sleep(50); // the feedback is posted in the background
        }
        // If no feedback arrived in time, get(0) throws instead of a failed assertion.
        assertTrue(ai.feedback().get(0).contains("too slow"));
        type("/nex-config mode show", "Nexa agent mode: Ask-before-act");
        type("/nex-config mode ask-before-act", "Personal Nexa mode set to Ask-before-act.");
        type("/nex-config mode foo", "Unknown mode: foo");
        // This is the default cap, checked before the next line changes it to 5.
        type("/nex-config limits status", "Max requests per prompt: 10");
        type("/nex-config limits maxrequests 5", "Set max API requests per prompt to 5.");
        type("/nex-config limits cooldown 3", "Set global tool cooldown to 3s.");
        type("/nex-config custom name Helper Bot", "Custom AI name set to: Helper Bot");
        type("/nex-config custom prompt Answer in rhymes.", "Custom personality prompt updated");
        type("/nex-config custom show", "Custom AI settings: Name=Helper Bot");
        type("/nex-config custom reset", "Custom settings reset");
        type("/nex-config automessages disable", "Auto messages disabled.");
        type("/nex-config automessages status", "Auto messages: OFF");
    }

    @Test
    void byokSubcommandsReachTheConfiguredProvider() {
        type("/nex-byok status", "BYOK mode: disabled");
        type("/nex-byok toggle enable", "BYOK mode enabled.");
        type("/nex-byok provider openai", "BYOK provider set to: OpenAI");
        type("/nex-byok apikey sk-test", "API key set.");
        type("/nex-byok endpoint " + ai.baseUrl() + "/v1", "Custom endpoint set to: " + ai.baseUrl() + "/v1");
        type("/nex-byok model gpt-4o", "Model set to: gpt-4o");
        type("/nex-byok tools disable", "Tools disabled for BYOK mode.");
        type("/nex-byok test", "Connection successful");
        type("/nexa hello", "You said \"hello\"");
    }

    @Test
    void joinAnnouncesAndGreetsDeathIsSavedRejoinIsNotAnnouncedAgain() {
        // The search starts at 0, so messages sent during the join in startServer count.
        await(0, "[Nexa] New version available: 9.9.9! [Click to update](https://mod-downloads.example/update)");
        await(0, "Welcome the player Steve");

        host.player.teleportTo(20.5, 70, -3.5);
        host.console.handle("die");
        // The death is stored as a block position: 20.5 floors to 20, -3.5 floors to -4, and 70
        // stays.
        assertEquals(new BlockPosition(20, 70, -4), WorldLocationData.load(world).deathLocations().get(host.player.getUUID()));

        host.console.handle("leave");
        int from = host.player.received().size();
        // Rejoining on the same host means the notice has already been shown once.
        host.console.handle("join");
        assertFalse(seen(from, "New version available"), "at most one notice a day");
    }

    @Test
    void adminNodesAndArgumentRangesAreEnforcedByTheCommandTree() {
        // The command tree caps maxrequests at 15 and floors cooldown at 0, so parsing rejects
        // these before the command runs.
        type("/nex-config limits maxrequests 16", "Integer must not be more than 15, found 16");
        type("/nex-config limits cooldown -1", "Integer must not be less than 0, found -1");
        // At level 0 the admin-only nodes disappear and report as unknown commands, but custom
        // show stays open and shows the default name.
        host.player.setPermissionLevel(0);
        type("/nex-config limits maxrequests 5", "Unknown or incomplete command");
        type("/nex-config custom name Bob", "Unknown or incomplete command");
        type("/nex-config custom show", "Custom AI settings: Name=Nexa");
    }
}

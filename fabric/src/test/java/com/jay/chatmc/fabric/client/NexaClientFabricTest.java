/*
 * Drives the mod end to end: AiProxyServer answers model calls, and FabricGame is fed lines for
 * key presses, typing, clicks and slash commands. One proxy and one game serve all tests, which
 * run in @Order sequence, so world time and saved settings carry over from one test to the next.
 * serverSays reads what the host player was sent, and the last test uses it to check that
 * config-screen choices reached the server.
 */
package com.jay.chatmc.fabric.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jay.chatmc.client.screen.NexaChatScreen;
import com.jay.chatmc.client.screen.NexaConfigScreen;
import com.jay.chatmc.client.state.NexaClientState;

import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import standin.ai.AiProxyServer;
import standin.fabric.FabricGame;

/**
 * The screens' jobs in the stand-in single-player game: the client (NexaClientFabric on the
 * stand-in Minecraft client) and the server (NexaFabricMod) in one process, driven by console lines.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class NexaClientFabricTest {
    @TempDir
    static Path world;
    static AiProxyServer ai;
    static FabricGame game;

    @BeforeAll
    static void start() throws Exception {
        ai = AiProxyServer.start(0, "1.0.0");
        // This is set before FabricGame.start, so the game is already pointed at the proxy's base
        // URL when it comes up.
        System.setProperty("nexa.proxyBase", ai.baseUrl());
        game = FabricGame.start(world);
    }

    @AfterAll
    static void stop() {
        ai.stop();
    }

    /**
     * Each test starts with no open screen and an empty chat log, so logHas cannot match a line
     * left by an earlier test.
     */
    @BeforeEach
    void closeScreen() {
        game.client.setScreenAndShow(null);
        NexaClientState.MESSAGES.clear();
    }

    /**
     * Runs the game until the condition holds or runUntil's 10_000 limit runs out; on a timeout,
     * the failure message includes the chat log.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        assertTrue(game.runUntil(done, 10_000), "timed out; chat log: " + NexaClientState.MESSAGES);
    }

    /**
     * In these tests type 0 carries the player's own message and type 1 the replies and tool
     * results; the text is matched as a substring.
     */
    static boolean logHas(int type, String text) {
        return NexaClientState.MESSAGES.stream().anyMatch(m -> m.type() == type && m.message().contains(text));
    }

    /** Lines the player got from the command, once the server ran what was queued. */
    static List<String> serverSays(String command) {
        // Queued server work runs first, so changes sent earlier, such as those from the config
        // screen, are applied before the command; lines received before it are then skipped.
        game.host.server.runQueuedTasks();
        int before = game.host.player.received().size();
        game.line(command);
        List<String> all = game.host.player.received();
        return all.subList(before, all.size());
    }

    @Test
    @Order(1)
    void keyOpensChatAndASentMessageComesBackAsTheReply() throws InterruptedException {
        game.line("key N");
        assertInstanceOf(NexaChatScreen.class, game.client.screen);
        game.line("type hello Nexa");
        game.line("press Enter");
        // Right after Enter the reply is still pending, so the thinking flag is already set; it
        // must be clear again once the reply is logged.
        assertTrue(NexaClientState.IS_THINKING.get());
        await(() -> logHas(1, "You said \"hello Nexa\""));
        assertTrue(NexaClientState.MESSAGES.stream().anyMatch(m -> m.type() == 0 && m.sender().equals("Steve")
                && m.message().equals("hello Nexa")));
        assertTrue(!NexaClientState.IS_THINKING.get());
    }

    @Test
    @Order(2)
    void pendingActionCardApprovesAndRejects() throws InterruptedException {
        game.line("key N");
        game.line("type timeSet preset=night");
        game.line("press Enter");
        // The tool call waits as a pending action until the player clicks on its card.
        await(() -> NexaClientState.PENDING_ACTION.get() != null);
        game.line("click Approve");
        assertNull(NexaClientState.PENDING_ACTION.get());
        await(() -> logHas(1, "timeSet returned OK"));
        // Taking the time modulo 24000 keeps it within the day cycle, so the check holds however
        // many days have passed.
        assertEquals(13000L, game.host.server.overworld().getDayTime() % 24000);

        game.line("type timeSet preset=day");
        game.line("press Enter");
        await(() -> NexaClientState.PENDING_ACTION.get() != null);
        game.line("click Reject");
        await(() -> logHas(1, "timeSet returned DENIED"));
        // The time is unchanged from the approved night value, so the rejected day preset left the
        // world alone.
        assertEquals(13000L, game.host.server.overworld().getDayTime() % 24000);
    }

    @Test
    @Order(3)
    void nexaGuiCommandOpensTheChatScreen() throws InterruptedException {
        // The screen opens only after the server's request reaches the client, so this waits
        // instead of asserting at once.
        game.line("/nexa-gui");
        await(() -> game.client.screen instanceof NexaChatScreen);
    }

    @Test
    @Order(4)
    void analyzeScreenshotGetsTheClientsFrame() throws InterruptedException {
        // The tool's SUCCESS result in the log is taken as evidence that the client's frame came
        // back.
        game.line("/nexa analyzeScreenshot");
        await(() -> logHas(1, "analyzeScreenshot returned SUCCESS"));
    }

    @Test
    @Order(5)
    void gearAndModMenuOpenTheConfigScreenWhoseControlsTheServerApplies() throws InterruptedException {
        game.line("key N");
        game.line("click 474 78"); // the gear in the chat window's title bar
        assertInstanceOf(NexaConfigScreen.class, game.client.screen);
        // The first Escape returns to the chat screen the config was opened from, and the second
        // closes chat before the mod menu route is tried.
        game.line("press Escape");
        assertInstanceOf(NexaChatScreen.class, game.client.screen);
        game.line("press Escape");
        game.line("modmenu");
        assertInstanceOf(NexaConfigScreen.class, game.client.screen);

        game.line("click Ask Before Acting");
        game.line("click Autonomous");
        game.line("click Auto Messages");
        game.line("click Limits");
        game.line("click 10"); // the value label sits at the slider's far end: 15 requests
        game.line("click Personality");
        game.line("click AI Name");
        game.line("press Backspace 4");
        game.line("type Bob");
        game.line("press Enter");
        game.line("click BYOK");
        game.line("click BYOK Mode");
        game.line("click Provider");
        game.line("click OpenAI");
        // A key typed and then shown before the screen closes is still sent.
        game.line("click API Key");
        game.line("type sk-typed");
        game.line("click Show");
        game.line("press Escape");

        // Each status query checks one control set above: the mode, auto messages, the 15-request
        // limit, the name and the BYOK state.
        assertTrue(serverSays("/nex-config mode show").get(0).contains("personal override: Autonomous"));
        assertEquals(List.of("Auto messages: OFF"), serverSays("/nex-config automessages status"));
        assertTrue(serverSays("/nex-config limits status").get(0).contains("Max requests per prompt: 15"));
        assertTrue(serverSays("/nex-config custom show").get(0).contains("Name=Bob"));
        List<String> byok = serverSays("/nex-byok status");
        assertTrue(byok.get(0).startsWith("BYOK mode: enabled"));
        assertTrue(String.join("\n", byok).contains("API Key: set"), byok.toString());
    }
}

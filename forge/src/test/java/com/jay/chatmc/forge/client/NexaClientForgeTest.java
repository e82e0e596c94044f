/*
 * Drives the Forge mod as a client through a scripted game whose line method takes inputs such as
 * "key N", "type …", "click …" and "press …". One game, one world directory and one AI proxy are
 * started once for the whole class, so state carries over between the ordered tests. Before each
 * test, only the open screen is closed and the static NexaClientState.MESSAGES log is emptied.
 * Checks read that client log and PENDING_ACTION, while serverSays goes through game.host to the
 * integrated server's player to read command output.
 */
package com.jay.chatmc.forge.client;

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
import standin.forge.ForgeGame;

/**
 * The screens' jobs in the stand-in Forge game: the mod loaded as the physical client (client setup,
 * key registration and the client tick reach its client subscribers) with its integrated server,
 * packets both ways on its SimpleChannel.
 * The config test runs last: it switches the player to autonomous mode, which skips the card.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class NexaClientForgeTest {
    /**
     * Static, so the single game started in BeforeAll keeps this one world for every test.
     */
    @TempDir
    static Path world;
    static AiProxyServer ai;
    static ForgeGame game;

    @BeforeAll
    static void start() throws Exception {
        // The AI proxy and the system property must be ready before ForgeGame.start loads the mod.
        ai = AiProxyServer.start(0, "1.0.0");
        System.setProperty("nexa.proxyBase", ai.baseUrl());
        game = ForgeGame.start(world);
    }

    @AfterAll
    static void stop() {
        ai.stop();
    }

    @BeforeEach
    void closeScreen() {
        // Closing the screen lets each test open what it needs from a known state.
        game.client.setScreenAndShow(null);
        // MESSAGES is static and shared, so clearing it stops earlier replies from satisfying
        // logHas.
        NexaClientState.MESSAGES.clear();
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // runUntil returns false on timeout, and the failure message then dumps the whole client
        // chat log.
        assertTrue(game.runUntil(done, 10_000), "timed out; chat log: " + NexaClientState.MESSAGES);
    }

    static boolean logHas(int type, String text) {
        // The message type code and a substring of the text must both match.
        return NexaClientState.MESSAGES.stream().anyMatch(m -> m.type() == type && m.message().contains(text));
    }

    static List<String> serverSays(String command) {
        // Tasks queued on the server run first, so earlier client packets are applied before the
        // command.
        game.host.server.runQueuedTasks();
        int before = game.host.player.received().size();
        // The output is sliced right after line returns, with no waiting, so only replies sent
        // during that call are counted.
        game.line(command);
        List<String> all = game.host.player.received();
        return all.subList(before, all.size());
    }

    @Test
    @Order(1)
    void keyOpensChatAndASentMessageGetsTheReply() throws InterruptedException {
        game.line("key N");
        assertInstanceOf(NexaChatScreen.class, game.client.screen);
        game.line("type hello Nexa");
        game.line("press Enter");
        // The reply comes back asynchronously, so await keeps the game running until it is logged.
        await(() -> logHas(1, "You said \"hello Nexa\""));
    }

    @Test
    @Order(2)
    void pendingActionCardApprovesAndRejects() throws InterruptedException {
        game.line("key N");
        game.line("type timeSet preset=night");
        game.line("press Enter");
        // In the default ask-before-act mode the request creates a pending action on the client
        // instead of running.
        await(() -> NexaClientState.PENDING_ACTION.get() != null);
        game.line("click Approve");
        // Clicking Approve clears the card on the client at once, before the server answers.
        assertNull(NexaClientState.PENDING_ACTION.get());
        await(() -> logHas(1, "timeSet returned OK"));
        // Day time modulo 24000 gives the time of day, and the night preset leaves it at 13000.
        assertEquals(13000L, game.host.server.overworld().getDayTime() % 24000);

        game.line("type timeSet preset=day");
        game.line("press Enter");
        // The chat screen from the first half is still open, so the request is typed straight in.
        await(() -> NexaClientState.PENDING_ACTION.get() != null);
        game.line("click Reject");
        await(() -> logHas(1, "timeSet returned DENIED"));
        // Still 13000, because the rejected day preset never ran.
        assertEquals(13000L, game.host.server.overworld().getDayTime() % 24000);
    }

    @Test
    @Order(3)
    void nexaGuiCommandOpensTheChatScreen() throws InterruptedException {
        game.line("/nexa-gui");
        await(() -> game.client.screen instanceof NexaChatScreen);
    }

    @Test
    @Order(4)
    void modsListAndGearOpenTheConfigScreenWhoseControlsTheServerApplies() throws InterruptedException {
        game.line("key N");
        game.line("click 474 78"); // the gear in the chat window's title bar
        assertInstanceOf(NexaConfigScreen.class, game.client.screen);
        // Two Escapes back out of the open screens, so the mods list then opens the config screen
        // on its own.
        game.line("press Escape");
        game.line("press Escape");
        game.line("mods");
        assertInstanceOf(NexaConfigScreen.class, game.client.screen);

        game.line("click Ask Before Acting");
        // Clicking Ask Before Acting and then Autonomous leaves Autonomous as the last choice,
        // which the server check below expects.
        game.line("click Autonomous");
        game.line("click Auto Messages");
        game.line("click Personality");
        game.line("click AI Name");
        // Four backspaces erase the default name "Nexa" before Bob is typed.
        game.line("press Backspace 4");
        game.line("type Bob");
        game.line("press Enter");

        // Each control is checked through server commands, which shows the server applied what the
        // screen sent.
        assertTrue(serverSays("/nex-config mode show").get(0).contains("personal override: Autonomous"));
        assertEquals(List.of("Auto messages: OFF"), serverSays("/nex-config automessages status"));
        assertTrue(serverSays("/nex-config custom show").get(0).contains("Name=Bob"));
    }
}

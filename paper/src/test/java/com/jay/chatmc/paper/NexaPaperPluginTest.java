/*
 * Runs the plugin end to end on a Paper host that is built afresh for each test in a temporary
 * world folder, with one AI proxy server per class. That server echoes text or calls a tool that
 * the message names. Every step goes through type, which waits for Nexa's previous answer, clears
 * the captured messages, sends the command line and blocks until a matching message arrives. The
 * assertions then check the world, the player, saved world data or the proxy's recorded feedback.
 */
package com.jay.chatmc.paper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jay.chatmc.common.core.NexaStateManager;
import com.jay.chatmc.common.data.WorldLocationData;
import com.jay.chatmc.common.model.BlockPosition;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.LockSupport;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.ai.AiProxyServer;
import standin.paper.PaperHost;

/** Each test enables the plugin from plugin.yml on the stand-in server; Steve (op) has joined. */
class NexaPaperPluginTest {
    private static AiProxyServer ai;
    private PaperHost host;
    @TempDir
    Path worldFolder;

    @BeforeAll
    static void startAi() {
        // The version reported here is the one the join test expects in the update notice.
        ai = AiProxyServer.start(0, "9.9.9");
        // Set before any host is enabled, so every plugin instance in this class already sees it.
        System.setProperty("nexa.proxyBase", ai.baseUrl());
    }

    @AfterAll
    static void stopAi() {
        ai.stop();
    }

    @BeforeEach
    void startServer() {
        // A new host per test keeps changes such as op status, mode and game mode from leaking
        // into later tests.
        host = new PaperHost(worldFolder, System.out);
        host.enable();
        host.join();
    }

    @AfterEach
    void stopServer() {
        host.stop();
    }

    /**
     * Types a command line and waits for a message containing {@code expected}. Like a player, it
     * first lets Nexa finish the previous answer (else the line is queued behind it).
     */
    private String type(String line, String expected) {
        UUID id = host.player().getUniqueId();
        // Polls up to 500 times, 10 ms apart (about 5 s), and stops early once no response is
        // pending for this player.
        for (int i = 0; i < 500 && NexaPaperPlugin.getInstance().getService().isResponsePending(id); i++) {
            LockSupport.parkNanos(10_000_000L);
        }
        // Clearing first means awaitMessage can only match output produced by this line.
        host.received().clear();
        host.command(line);
        return host.awaitMessage(expected);
    }

    @Test
    void chatIsEchoedAndAnswered() {
        type("nexa hello there", "You said \"hello there\"");
        // The chat text is also broadcast as an ordinary player chat line.
        assertTrue(host.received().contains("<Steve> hello there"));
    }

    @Test
    void privilegedToolAsksFirstThenCancelOrConfirm() {
        // In the default ask-before-act mode the tool is held for a Yes/No answer instead of
        // running.
        type("nexa timeSet preset=night", "Respond: [Yes](/nexa confirm) [No](/nexa cancel)");
        type("nexa cancel", "Denied 1 pending action.");
        // Cancel leaves the world time at its starting 1000.
        assertEquals(1000, host.world().getFullTime());

        type("nexa teleport x=10 y=70 z=-5", "[Yes](/nexa confirm)");
        // Teleport has not run before the confirm.
        assertEquals(0, host.player().getLocation().getBlockX());
        type("nexa confirm", "teleport returned OK");
        Location at = host.player().getLocation();
        assertEquals(List.of(10, 70, -5), List.of(at.getBlockX(), at.getBlockY(), at.getBlockZ()));

        // The first confirm used up the pending action, so a second one finds nothing.
        type("nexa confirm", "There is no pending Nexa action to respond to.");
    }

    @Test
    void autonomousModeRunsWorldToolsAtOnce() {
        // Autonomous mode runs the following tools without asking.
        type("nex-config mode autonomous", "Personal Nexa mode set to Autonomous.");
        type("nexa weather type=thunder", "weather returned OK");
        assertTrue(host.world().hasStorm() && host.world().isThundering());
        type("nexa locate structureType=village", "The nearest #minecraft:village is at [320, ~, -480]");
        type("nexa locate structureType=stronghold", "The nearest minecraft:stronghold is at [-1200, ~, 900]");
        type("nexa locate biome=desert", "Located biome desert near [640, ~, 640]");
        type("nexa giveEffect effect=speed durationSeconds=30 amplifier=1", "giveEffect returned OK");
        // 30 seconds at 20 ticks per second gives a duration of 600 ticks.
        assertEquals(600, host.player().effects().get(0).getDuration());
        type("nexa giveEffect effect=flying", "Unknown status effect 'flying'.");
        type("nexa spawnEntity entity=pig count=2 x=1 y=64 z=1", "spawnEntity returned OK");
        // count=2 must spawn exactly two pigs.
        assertEquals(2, host.world().entities().stream().filter(e -> e.getType() == EntityType.PIG).count());
        type("nexa getNearbyEntities", "{\"name\":\"pig\",\"category\":\"passive\"");
        type("nexa getGameRules", "{\"name\":\"keepInventory\",\"value\":\"false\"}");
        type("nexa saveLocation name=home", "saveLocation returned OK");
        UUID id = host.player().getUniqueId();
        // The location is stored per player UUID and then by name, at the player's block position,
        // and read back from the world folder.
        assertEquals(new BlockPosition(0, 64, 0), WorldLocationData.load(worldFolder).playerLocations().get(id).get("home"));
    }

    @Test
    void toolsAndAdminSettingsNeedPrivileges() {
        // Without op, teleport is not offered to the proxy, which then echoes the message as plain
        // text.
        host.player().setOp(false);
        type("nexa teleport x=1 y=2 z=3", "You said \"teleport x=1 y=2 z=3\"");
        assertEquals(0, host.player().getLocation().getBlockX());
        type("nex-config custom show", "Only operators can change custom AI settings on servers.");
        type("nex-config limits cooldown 5", "You need nexa.admin to change guardrails.");

        // Creative mode, still without op, makes teleport available again, behind a confirmation.
        host.player().setGameMode(GameMode.CREATIVE);
        type("nexa teleport x=1 y=2 z=3", "[Yes](/nexa confirm)");
    }

    @Test
    void configSubcommandsAndTabCompletion() throws InterruptedException {
        type("nex-config clearchat", "Chat history cleared.");
        type("nex-config feedback too slow", "Thank you for your feedback!");
        // Waits up to 100 × 50 ms = 5 s for the background post.
        for (int i = 0; i < 100 && ai.feedback().isEmpty(); i++) {
            Thread.sleep(50); // the feedback is posted in the background
        }
        assertTrue(ai.feedback().get(0).contains("\"message\":\"too slow\""));
        type("nex-config mode show", "Nexa agent mode: Ask-before-act");
        type("nex-config mode foo", "Unknown mode action.");
        type("nex-config limits status", "Max requests per prompt: 10");
        type("nex-config limits maxrequests 5", "Set max API requests per prompt to 5.");
        type("nex-config limits maxrequests ten", "Expected a number.");
        type("nex-config limits cooldown 3", "Set global tool cooldown to 3s.");
        type("nex-config custom name Helper Bot", "Custom AI name set to: Helper Bot");
        type("nex-config custom show", "Name=Helper Bot");
        type("nex-config custom reset", "Custom settings reset to defaults");
        type("nex-config automessages disable", "Auto messages disabled.");
        type("nex-config automessages status", "Auto messages: OFF");
        type("nex-config", "Usage: /nex-config <clearchat|feedback|mode|limits|custom|automessages>");
        type("nexa", "Usage: /nexa <message|confirm|cancel>");

        // A trailing space after the command lists every subcommand.
        assertEquals(List.of("clearchat", "feedback", "mode", "limits", "custom", "automessages"), host.tabComplete("nex-config "));
        assertEquals(List.of("maxrequests"), host.tabComplete("nex-config limits m"));
        assertEquals(List.of("confirm", "cancel"), host.tabComplete("nexa c"));
        // Inside a message, no completions are offered.
        assertEquals(List.of(), host.tabComplete("nexa hello "));
    }

    @Test
    @SuppressWarnings("unchecked")
    void joinGreetsThenPeriodicMessageUntilQuitAndDeathIsSaved() throws ReflectiveOperationException {
        host.awaitMessage("[Nexa] New version available: 9.9.9! [Click to update](https://downloads.example/plugin)");
        // The welcome comes after the 100 ticks advanced here.
        host.advanceTicks(100);
        host.awaitMessage("Welcome the player Steve");

        // The periodic message is due 15-30 minutes after join; bring that moment forward.
        UUID id = host.player().getUniqueId();
        // Reaches the private per-player due time in NexaStateManager; setting it to 0 makes the
        // periodic message due at once.
        Field due = NexaStateManager.class.getDeclaredField("nextAutoMessageDueMillis");
        due.setAccessible(true);
        AtomicLong dueAt = ((Map<UUID, AtomicLong>) due.get(NexaPaperPlugin.getInstance().getService().stateManager)).get(id);
        dueAt.set(0);
        host.received().clear();
        // 1200 ticks (one minute at 20 ticks per second) give the periodic check a chance to run.
        host.advanceTicks(1200);
        host.awaitMessage("You said \"[SYSTEM] ");

        host.quit();
        dueAt.set(0);
        host.advanceTicks(1200);
        // Still 0 after quitting: no periodic run rescheduled the departed player.
        assertEquals(0, dueAt.get());

        host.player().teleport(new Location(host.world(), 20.5, 70, -3.5, 0, 0));
        host.die();
        // Block coordinates are floored: 20.5 becomes 20 and -3.5 becomes -4.
        assertEquals(new BlockPosition(20, 70, -4), WorldLocationData.load(worldFolder).deathLocations().get(id));
    }
}

/*
 * Checks WorldLocationData against a fresh temporary world folder per test: a full save-and-load
 * round trip, recovery from unreadable or incomplete files, and the rules for the custom assistant
 * name.
 */
package com.jay.chatmc.common.data;

import com.jay.chatmc.common.model.AgentMode;
import com.jay.chatmc.common.model.BlockPosition;
import com.jay.chatmc.common.provider.ProviderType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

class WorldLocationDataTest {
    @TempDir
    Path world;

    @Test
    void savedDataLoadsBackWithEverythingItHeld() {
        UUID player = UUID.randomUUID();
        WorldLocationData data = WorldLocationData.load(world);
        // Captured before saving so the reload can show the id is read back rather than made anew.
        String serverId = data.serverId();
        data.playerLocations().put(player, Map.of("home", new BlockPosition(1, 64, -3)));
        data.deathLocations().put(player, new BlockPosition(5, 10, 5));
        data.setPlayerAgentMode(player, AgentMode.AUTONOMOUS);
        data.agentLimits().setMaxRequestsPerPrompt(4);
        data.setCustomAiName("Helper");
        data.setAutoMessagesEnabled(false);
        data.setByokEnabled(player, true);
        data.setByokProvider(player, ProviderType.OPENAI);
        data.setByokModel(player, "gpt-4o");
        data.save();

        // A separate instance loaded from the same folder, so every value must have come from the
        // file.
        WorldLocationData loaded = WorldLocationData.load(world);
        assertEquals(serverId, loaded.serverId());
        assertEquals(new BlockPosition(1, 64, -3), loaded.playerLocations().get(player).get("home"));
        assertEquals(new BlockPosition(5, 10, 5), loaded.deathLocations().get(player));
        assertEquals(AgentMode.AUTONOMOUS, loaded.resolveAgentMode(player));
        assertEquals(4, loaded.agentLimits().maxRequestsPerPrompt());
        assertEquals("Helper", loaded.customAiName());
        assertFalse(loaded.isAutoMessagesEnabled());
        assertTrue(loaded.isByokEnabled(player));
        assertEquals(ProviderType.OPENAI, loaded.getByokConfig(player).providerType());
        assertEquals("gpt-4o", loaded.getByokConfig(player).model());
    }

    @Test
    void corruptedFileIsKeptAsBackupAndDefaultsAreUsed() throws Exception {
        // Text that isn't valid JSON.
        Files.writeString(world.resolve(WorldLocationData.DATA_FILE_NAME), "{ not json");
        WorldLocationData data = WorldLocationData.load(world);
        // The defaults expected after a failed load are the name "Nexa" and ASK_BEFORE_ACT.
        assertEquals("Nexa", data.customAiName());
        assertEquals(AgentMode.ASK_BEFORE_ACT, data.serverAgentMode());
        // The unreadable file is kept next to the data file with a ".corrupted" suffix.
        assertTrue(Files.exists(world.resolve(WorldLocationData.DATA_FILE_NAME + ".corrupted")));

        // A saved position that lost its z is a corrupted file too, not an error that escapes load.
        Files.writeString(world.resolve(WorldLocationData.DATA_FILE_NAME),
                "{\"customAiName\":\"Helper\",\"deathLocations\":{\"" + UUID.randomUUID() + "\":{\"x\":1,\"y\":2}}}");
        // The file is valid JSON and holds a custom name, yet the default comes back, so one bad
        // position rejects the whole file rather than loading the rest.
        assertEquals("Nexa", WorldLocationData.load(world).customAiName());
    }

    @Test
    void customNameIsCutToThreeWordsAndThirtyCharacters() {
        WorldLocationData data = WorldLocationData.load(world);
        data.setCustomAiName("The Very Helpful Assistant");
        // Four words are cut to the first three.
        assertEquals("The Very Helpful", data.customAiName());
        data.setCustomAiName("Supercalifragilistic Expialidocious");
        // Two words but 35 characters; the expected result is the whole first word, not a
        // 30-character slice.
        assertEquals("Supercalifragilistic", data.customAiName());
        data.setCustomAiName("  ");
        // A blank name falls back to the default.
        assertEquals("Nexa", data.customAiName());
    }
}

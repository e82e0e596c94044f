/*
 * Serves as the Paper plugin entry point. On enable it builds the logger, the AI client and the
 * service in dependency order, then registers commands and player events against them. It exposes
 * the running instance through a static field that is cleared on disable.
 */
package com.jay.chatmc.paper;

import com.jay.chatmc.common.ai.AiClient;
import com.jay.chatmc.common.core.NexaService;
import com.jay.chatmc.paper.command.PaperCommands;
import com.jay.chatmc.paper.event.PaperPlayerEvents;
import com.jay.chatmc.paper.util.PaperLogger;

import org.bukkit.plugin.java.JavaPlugin;

public final class NexaPaperPlugin extends JavaPlugin {
    private static NexaPaperPlugin instance;
    private NexaService service;
    private AiClient aiClient;

    public static NexaPaperPlugin getInstance() {
        return instance;
    }

    public NexaService getService() {
        return service;
    }

    public AiClient getAiClient() {
        return aiClient;
    }

    @Override
    public void onEnable() {
        instance = this;
        PaperLogger logger = new PaperLogger(this);
        this.aiClient = new AiClient(logger);
        // The client is created first because the service is constructed with it, and the same
        // client is also passed to the event registration.
        this.service = new NexaService(logger, aiClient);
        PaperCommands.register(this, service);
        PaperPlayerEvents.register(this, service, aiClient);
        getLogger().info("Nexa Paper module enabled (version " + getDescription().getVersion() + ")");
    }

    @Override
    public void onDisable() {
        instance = null;
    }
}

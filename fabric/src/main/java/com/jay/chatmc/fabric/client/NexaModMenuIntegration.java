/*
 * Gives Mod Menu NexaConfigScreen::createScreen as the factory that builds this mod's
 * configuration screen.
 */
package com.jay.chatmc.fabric.client;

import com.jay.chatmc.client.screen.NexaConfigScreen;
import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

public class NexaModMenuIntegration implements ModMenuApi {
    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        return NexaConfigScreen::createScreen;
    }
}

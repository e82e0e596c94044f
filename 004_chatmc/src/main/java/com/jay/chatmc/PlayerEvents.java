/*
 * Keeps per-player state in step with session events. On login and logout it drops the player's
 * entry in ModCommands.conversationMap, so each session starts with no chat history. When a server
 * player dies, it records the block position in WorldLocationData, which getDynamicContext later
 * reports as Last Death.
 */
package com.jay.chatmc;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class PlayerEvents {

    @SubscribeEvent
    public void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            UUID playerUUID = player.getUUID();
            ModCommands.conversationMap.remove(playerUUID);
        }
    }

    @SubscribeEvent
    public void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            UUID playerUUID = player.getUUID();
            ModCommands.conversationMap.remove(playerUUID);
        }
    }

    @SubscribeEvent
    public void onPlayerDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            ServerLevel world = (ServerLevel) player.level();
            UUID playerUUID = player.getUUID();
            BlockPos deathPos = player.blockPosition();

            WorldLocationData data = WorldLocationData.get(world);
            // Only the latest death per player is kept, since put replaces the earlier position.
            data.getDeathLocations().put(playerUUID, deathPos);
            data.markDirty();
        }
    }
}

// Stand-in for Minecraft's ServerPlayer: the connected player; chat it receives is printed as plain text and recorded.
package net.minecraft.server.level;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import standin.host.ChatText;

public class ServerPlayer extends Player {
    public final ServerGamePacketListenerImpl connection = new ServerGamePacketListenerImpl(this);
    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode();

    private final MinecraftServer server;
    private final String name;
    private volatile int permissionLevel = 4;
    private final List<String> received = new ArrayList<>();

    public ServerPlayer(MinecraftServer server, UUID uuid, String name) {
        super(BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.withDefaultNamespace("player")), server.overworld(), uuid);
        this.server = server;
        this.name = name;
    }

    @Override
    public Component getName() {
        return Component.literal(name);
    }

    @Override
    public boolean isCreative() {
        return gameMode.getGameModeForPlayer() == GameType.CREATIVE;
    }

    @Override
    public boolean isSpectator() {
        return gameMode.getGameModeForPlayer() == GameType.SPECTATOR;
    }

    /** Stand-in: the operator level (0-4) the player's command sources get; 4 by default. */
    public void setPermissionLevel(int level) {
        permissionLevel = level;
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(server, this, PermissionSet.ofLevel(permissionLevel), false);
    }

    public void sendSystemMessage(Component message) {
        sendSystemMessage(message, false);
    }

    /** Prints the message as plain text (click actions as {@code [text](action)}) and records it. */
    public void sendSystemMessage(Component message, boolean overlay) {
        // The overlay flag is ignored here, while the game shows overlay messages above the
        // hotbar.
        String line = ChatText.render(message);
        synchronized (received) {
            received.add(line);
        }
        System.out.println(line);
    }

    /** Stand-in: every chat line the player received so far, as printed. */
    public List<String> received() {
        synchronized (received) {
            return List.copyOf(received);
        }
    }
}

// Stand-in for Minecraft's CommandSourceStack: who runs a command (a player or the server), with permissions and output.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import java.util.function.Supplier;

public class CommandSourceStack {
    private final MinecraftServer server;
    private final ServerPlayer player;
    private final PermissionSet permissions;
    private final boolean silent;

    /** Stand-in constructor: {@code player} is null for the server console. */
    public CommandSourceStack(MinecraftServer server, ServerPlayer player, PermissionSet permissions, boolean silent) {
        this.server = server;
        this.player = player;
        this.permissions = permissions;
        this.silent = silent;
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (player == null) {
            throw new CommandSyntaxException("A player is required to run this command here");
        }
        return player;
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    public Entity getEntity() {
        return player;
    }

    public MinecraftServer getServer() {
        return server;
    }

    /**
     * Always the overworld in this stub, whereas a real source carries its own level.
     */
    public ServerLevel getLevel() {
        return server.overworld();
    }

    public Vec3 getPosition() {
        // Without a player this is a fixed point, unlike Minecraft, where a source keeps its own
        // position.
        return player != null ? player.position() : new Vec3(0, 64, 0);
    }

    public PermissionSet permissions() {
        return permissions;
    }

    public CommandSourceStack withSuppressedOutput() {
        return new CommandSourceStack(server, player, permissions, true);
    }

    public CommandSourceStack withPermission(PermissionSet permissions) {
        return new CommandSourceStack(server, player, permissions, silent);
    }

    /**
     * broadcastToAdmins is ignored here, while Minecraft also relays the message to operators.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        if (!silent) {
            send(message.get());
        }
    }

    public void sendFailure(Component message) {
        if (!silent) {
            send(message);
        }
    }

    private void send(Component message) {
        if (player != null) {
            player.sendSystemMessage(message);
        } else {
            System.out.println("[Server] " + message.getString());
        }
    }
}

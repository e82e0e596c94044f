// Stand-in Forge host: does for one mod what Forge and a dedicated server do (load the mod from its mods.toml,
// common setup on the mod bus, then the command, server and player events on the game bus), then lets the shared
// console drive the player. With no client attached, packets sent to the player are recorded and printed. Loaded as
// the physical client (ForgeGame), it also posts the client's key-mapping and client-setup events.
package standin.forge;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.fml.common.Mod.EventBusSubscriber.Bus;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.network.SimpleChannel;
import standin.host.Console;

public final class ForgeHost {
    public final ForgeLoader loader;
    public final MinecraftServer server;
    public final ServerPlayer player;
    public final Console console;
    /** Packets sent to the player's client; with no client they are only recorded and printed. */
    public final List<Object> packets = new CopyOnWriteArrayList<>();

    private ForgeHost(Path worldDir, boolean dedicated) throws Exception {
        SimpleChannel.toClient = (channel, target, bytes) -> {
            Object packet = channel.decode(bytes, false);
            packets.add(packet);
            System.out.println("[packet " + packet.getClass().getSimpleName() + " -> " + target.getName().getString() + "] (no client)");
        };
        loader = new ForgeLoader(dedicated ? Dist.DEDICATED_SERVER : Dist.CLIENT);
        loader.post(Bus.MOD, new FMLCommonSetupEvent());
        if (!dedicated) {
            loader.post(Bus.MOD, new RegisterKeyMappingsEvent());
            loader.post(Bus.MOD, new FMLClientSetupEvent());
        }

        server = new MinecraftServer(worldDir, dedicated);
        loader.post(Bus.FORGE, new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        loader.post(Bus.FORGE, new ServerStartingEvent(server));

        // The UUID comes from the bare name, not from "OfflinePlayer:" plus the name as an
        // offline-mode server derives it, so Steve's UUID differs from the one such a server
        // gives.
        player = new ServerPlayer(server, UUID.nameUUIDFromBytes("Steve".getBytes(StandardCharsets.UTF_8)), "Steve");
        console = new Console(server, player)
                .onJoin(() -> loader.post(Bus.FORGE, new PlayerEvent.PlayerLoggedInEvent(player)))
                .onLeave(() -> loader.post(Bus.FORGE, new PlayerEvent.PlayerLoggedOutEvent(player)))
                .onDie(() -> loader.post(Bus.FORGE, new LivingDeathEvent(player)))
                .on("config", this::fromClient);
    }

    /** Loads the mod found by its mods.toml on the class path, starts the server and logs the player in. */
    public static ForgeHost start(Path worldDir) throws Exception {
        ForgeHost host = load(worldDir, true);
        host.console.join();
        return host;
    }

    /**
     * Loads the mod as a dedicated server does, or (not dedicated) as the physical client does with its integrated
     * server; the player is not logged in yet.
     */
    public static ForgeHost load(Path worldDir, boolean dedicated) throws Exception {
        return new ForgeHost(worldDir, dedicated);
    }

    /**
     * What the player's client does when its config screen changes a setting: the command line goes to the server
     * as the first serverbound message of the mod's channel, whose handler runs it.
     */
    public void fromClient(String commandLine) {
        SimpleChannel channel = SimpleChannel.byName(loader.modId + ":chat_message");
        if (channel == null) {
            System.out.println("[packet from client dropped: the server has no channel " + loader.modId + ":chat_message]");
            return;
        }
        RegistryFriendlyByteBuf bytes = new RegistryFriendlyByteBuf();
        bytes.writeInt(0);
        bytes.writeUtf(commandLine);
        channel.receive(bytes, true, player, server::execute);
    }

    public static void main(String[] args) throws Exception {
        ForgeHost host = start(args.length > 0 ? Path.of(args[0]) : Files.createTempDirectory("forge-world"));
        host.console.run(System.in);
    }
}

// Stand-in Fabric host: does for one mod what the Fabric loader and a server do (read fabric.mod.json, create
// the "main" entrypoints and call onInitialize, fire command registration and the connection and death
// events), then lets the shared console drive the player.
package standin.fabric;

import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.commands.Commands;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import standin.host.Console;

public final class FabricHost {
    public final JsonObject modJson;
    public final MinecraftServer server;
    public final ServerPlayer player;
    public final Console console;
    /** Payloads the player's client got, when the host stands in for the client (see {@link #start}). */
    public final List<CustomPacketPayload> payloads = new CopyOnWriteArrayList<>();

    private FabricHost(Path worldDir, boolean dedicated) throws Exception {
        URL url = Thread.currentThread().getContextClassLoader().getResource("fabric.mod.json");
        if (url == null) throw new IllegalStateException("No fabric.mod.json on the class path");
        try (Reader in = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
            modJson = JsonParser.parseReader(in).getAsJsonObject();
        }
        String version = modJson.get("version").getAsString();
        ModContainer container = () -> () -> () -> version;
        FabricLoader.getInstance().addMod(modJson.get("id").getAsString(), container);
        for (ModInitializer main : entrypoints("main", ModInitializer.class)) {
            main.onInitialize();
        }

        server = new MinecraftServer(worldDir, dedicated);
        for (CommandRegistrationCallback callback : CommandRegistrationCallback.EVENT.listeners()) {
            // Null is passed as the command build context here, whereas Fabric passes a real one,
            // so a callback that uses it fails.
            callback.register(server.getCommands().getDispatcher(), null,
                    dedicated ? Commands.CommandSelection.DEDICATED : Commands.CommandSelection.INTEGRATED);
        }
        System.out.println("[FabricHost] " + modJson.get("id").getAsString() + " " + version + " loaded, server started");

        player = new ServerPlayer(server, UUID.nameUUIDFromBytes("Steve".getBytes(StandardCharsets.UTF_8)), "Steve");
        PacketSender sender = new PacketSender() { };
        console = new Console(server, player)
                .onJoin(() -> ServerPlayConnectionEvents.JOIN.listeners()
                        .forEach(l -> l.onPlayReady(player.connection, sender, server)))
                .onLeave(() -> ServerPlayConnectionEvents.DISCONNECT.listeners()
                        .forEach(l -> l.onPlayDisconnect(player.connection, server)))
                .onDie(() -> ServerLivingEntityEvents.AFTER_DEATH.listeners()
                        .forEach(l -> l.afterDeath(player, new DamageSource())))
                .on("config", this::sendConfigUpdate);
    }

    /** Loads the mod, starts the server; the player is not joined yet and no client is connected. */
    public static FabricHost load(Path worldDir, boolean dedicated) throws Exception {
        return new FabricHost(worldDir, dedicated);
    }

    /**
     * Loads the mod on a dedicated server, stands in for a client with the mod (it takes every clientbound
     * payload type, which is recorded in {@link #payloads} and printed), and joins the player.
     */
    public static FabricHost start(Path worldDir) throws Exception {
        FabricHost host = load(worldDir, true);
        ServerPlayNetworking.connectClient(PayloadTypeRegistry.clientboundPlay()::isRegistered, payload -> {
            host.payloads.add(payload);
            System.out.println("[payload " + payload.type().id() + " -> Steve]");
        });
        host.console.join();
        return host;
    }

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Path.of(args[0]) : Files.createTempDirectory("fabric-world")).console.run(System.in);
    }

    /** New instances of the classes listed under this entrypoint key in fabric.mod.json. */
    public <T> List<T> entrypoints(String key, Class<T> type) throws Exception {
        List<T> created = new ArrayList<>();
        JsonElement list = modJson.getAsJsonObject("entrypoints").get(key);
        if (list != null) {
            for (JsonElement name : list.getAsJsonArray()) {
                // Only plain class-name strings are read here; Fabric also accepts entries written
                // as objects with a value and an adapter, which fail in this stub.
                Class<?> c = Class.forName(name.getAsString(), true, Thread.currentThread().getContextClassLoader());
                created.add(type.cast(c.getConstructor().newInstance()));
            }
        }
        return created;
    }

    /** What the config screen does: the client sends nexa:config_update with a command line for the server. */
    public void sendConfigUpdate(String commandLine) {
        RegistryFriendlyByteBuf wire = new RegistryFriendlyByteBuf().writeUtf(commandLine);
        CustomPacketPayload payload = PayloadTypeRegistry.serverboundPlay()
                .read(Identifier.fromNamespaceAndPath(modJson.get("id").getAsString(), "config_update"), wire);
        ServerPlayNetworking.receive(player, payload);
    }
}

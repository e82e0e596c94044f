// Stand-in NeoForge host: does for one mod what the loader and a dedicated server do (read
// neoforge.mods.toml, construct the @Mod class, register @EventBusSubscriber classes, fire the
// lifecycle, command, server and player events), then lets the shared console drive the player. When
// FMLEnvironment says client (NeoForgeGame), it also fires the client's key-mapping and client-setup events.
package standin.neoforge;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforgespi.language.IModInfo;
import standin.host.Console;
import standin.host.ModsToml;

public final class NeoForgeHost {
    private static final String TOML = "META-INF/neoforge.mods.toml";

    public record ModInfo(String getModId, Object getVersion) implements IModInfo {}

    public final ModContainer container;
    public final MinecraftServer server;
    public final ServerPlayer player;
    public final Console console;
    /** Payloads sent to the player; with no client they are only recorded and printed. */
    public final List<CustomPacketPayload> payloads = new CopyOnWriteArrayList<>();

    private NeoForgeHost(Path worldDir, boolean dedicated) throws Exception {
        // The bus logs through log4j-api; its own simple logger stands in for the loader's log4j setup.
        System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        URL tomlUrl = Thread.currentThread().getContextClassLoader().getResource(TOML);
        if (tomlUrl == null) throw new IllegalStateException("No " + TOML + " on the class path");
        Map<String, String> toml = ModsToml.readFirstMod(tomlUrl);
        container = new ModContainer(new ModInfo(toml.get("modId"), toml.get("version")));
        ModList.get().add(container);

        PacketDistributor.sink = (target, payload) -> {
            payloads.add(payload);
            System.out.println("[payload " + payload.type().id() + " -> " + target.getName().getString() + "] (no client)");
        };

        IEventBus modBus = BusBuilder.builder().build();
        List<Class<?>> classes = ModsToml.classesBeside(tomlUrl);
        for (Class<?> c : classes) {
            Mod mod = c.getAnnotation(Mod.class);
            if (mod != null && mod.value().equals(container.getModInfo().getModId())) construct(c, modBus, container);
        }
        for (Class<?> c : classes) {
            EventBusSubscriber sub = c.getAnnotation(EventBusSubscriber.class);
            if (sub != null && (sub.modid().isEmpty() || sub.modid().equals(container.getModInfo().getModId()))
                    && Arrays.asList(sub.value()).contains(FMLEnvironment.getDist())) {
                NeoForge.EVENT_BUS.register(c);
            }
        }
        modBus.post(new RegisterPayloadHandlersEvent());
        modBus.post(new FMLCommonSetupEvent());
        if (FMLEnvironment.getDist() == Dist.CLIENT) {
            modBus.post(new RegisterKeyMappingsEvent());
            modBus.post(new FMLClientSetupEvent());
        }

        server = new MinecraftServer(worldDir, dedicated);
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        NeoForge.EVENT_BUS.post(new ServerStartingEvent());

        player = new ServerPlayer(server, UUID.nameUUIDFromBytes("Steve".getBytes(StandardCharsets.UTF_8)), "Steve");
        console = new Console(server, player)
                .onJoin(() -> NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player)))
                .onLeave(() -> NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player)))
                .onDie(() -> NeoForge.EVENT_BUS.post(new LivingDeathEvent(player)))
                .onStop(() -> NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server)));
    }

    /** Loads the mod found by its neoforge.mods.toml on the class path, starts the server and logs the player in. */
    public static NeoForgeHost start(Path worldDir) throws Exception {
        NeoForgeHost host = load(worldDir, true);
        host.console.join();
        return host;
    }

    /** Loads the mod and starts the server (dedicated or integrated); the player is not logged in yet. */
    public static NeoForgeHost load(Path worldDir, boolean dedicated) throws Exception {
        return new NeoForgeHost(worldDir, dedicated);
    }

    public static void main(String[] args) throws Exception {
        NeoForgeHost host = start(args.length > 0 ? Path.of(args[0]) : Files.createTempDirectory("nexa-neoforge-world"));
        host.console.run(System.in);
    }

    /** Constructs the mod class with whichever of the mod bus and container its constructor takes. */
    private static void construct(Class<?> c, IEventBus modBus, ModContainer container) throws Exception {
        var ctor = c.getConstructors()[0];
        // Any other parameter type gets null here; FML also supplies a Dist parameter.
        Object[] args = Arrays.stream(ctor.getParameterTypes())
                .map(t -> t == IEventBus.class ? modBus : t == ModContainer.class ? container : null)
                .toArray();
        ctor.newInstance(args);
    }
}

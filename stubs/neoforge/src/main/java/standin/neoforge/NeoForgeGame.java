// Stand-in single-player NeoForge game: the loader on the physical client (FMLEnvironment says client, so the
// mod adds its client listeners and the client-only subscribers load), its integrated server and the game client
// in one process. Payloads go both ways through their registered codecs and handlers. Console words for the
// client are standin.host.GameClient's, plus `mods` (the mods list's config button).
package standin.neoforge;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import standin.host.GameClient;

public final class NeoForgeGame {
    public final NeoForgeHost host;
    public final GameClient gameClient;
    public final Minecraft client;

    private NeoForgeGame(NeoForgeHost host) {
        this.host = host;
        this.gameClient = new GameClient(host.console, () -> NeoForge.EVENT_BUS.post(new ClientTickEvent.Post()))
                .onOpen("mods", this::configScreen);
        this.client = gameClient.client;
    }

    /**
     * Loads the mod as the client does, on an integrated server; connects the client and joins the player (in
     * creative, as the world's owner). The calling thread drives both sides until the threads start.
     */
    public static NeoForgeGame start(Path worldDir) throws Exception {
        FMLEnvironment.setDist(Dist.CLIENT);
        NeoForgeGame game = new NeoForgeGame(NeoForgeHost.load(worldDir, false));
        NeoForgeHost host = game.host;
        PacketDistributor.sink = (player, payload) ->
                deliver(PayloadRegistrar.TO_CLIENT, payload, game.client::execute, null);
        ClientPacketDistributor.sink = payload ->
                deliver(PayloadRegistrar.TO_SERVER, payload, host.server::execute, host.player);
        host.player.gameMode.changeGameModeForPlayer(GameType.CREATIVE);
        host.console.join();
        game.tick();
        return game;
    }

    public static void main(String[] args) throws Exception {
        NeoForgeGame game = start(args.length > 0 ? Path.of(args[0]) : Files.createTempDirectory("neoforge-game"));
        game.gameClient.run(System.in);
    }

    /** One client tick: queued tasks, the screen's tick, ClientTickEvent.Post, then a frame is drawn. */
    public void tick() {
        gameClient.tick();
    }

    /** Without threads (tests): runs server tasks and client ticks until done holds or the time is up. */
    public boolean runUntil(BooleanSupplier done, long timeoutMillis) throws InterruptedException {
        return gameClient.runUntil(done, timeoutMillis);
    }

    /** The line as typed on the console. */
    public void line(String line) {
        host.console.handle(line);
    }

    /** The mods list's config button: the screen of the factory the mod registered. */
    private Screen configScreen(Screen parent) {
        IConfigScreenFactory factory = host.container.getCustomExtension(IConfigScreenFactory.class)
                .orElseThrow(() -> new IllegalStateException("The mod registered no config screen"));
        return factory.createScreen(host.container, parent);
    }

    /** The connection: the payload is written and read back with the receiving side's codec, then handled there. */
    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void deliver(Map<CustomPacketPayload.Type<?>,
            PayloadRegistrar.Registration<?>> registered, CustomPacketPayload payload, Executor side, Player player) {
        PayloadRegistrar.Registration<T> registration = (PayloadRegistrar.Registration<T>) registered.get(payload.type());
        if (registration == null) {
            throw new IllegalArgumentException("Payload " + payload.type().id() + " is not registered for this direction");
        }
        RegistryFriendlyByteBuf wire = new RegistryFriendlyByteBuf();
        registration.codec().encode(wire, (T) payload);
        registration.handler().handle(registration.codec().decode(wire), new IPayloadContext() {
            @Override
            public CompletableFuture<Void> enqueueWork(Runnable task) {
                return CompletableFuture.runAsync(task, side);
            }

            @Override
            public Player player() {
                return player;
            }
        });
    }
}

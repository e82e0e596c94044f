// Stand-in single-player Fabric game: the integrated server of FabricHost and the game client in one process.
// Server payloads reach the client's receivers; client payloads and commands reach the server. Console words
// for the client (standin.host.GameClient): key N, type <text>, press Enter|Escape|Tab|Backspace [times],
// click <label> | click <x> <y>, png <file>, tick [N]; and modmenu.
package standin.fabric;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import com.terraformersmc.modmenu.api.ModMenuApi;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.level.GameType;
import standin.host.GameClient;

public final class FabricGame {
    public final FabricHost host;
    public final GameClient gameClient;
    public final Minecraft client;

    private FabricGame(FabricHost host) {
        this.host = host;
        this.gameClient = new GameClient(host.console, this::endTick).onOpen("modmenu", this::modMenu);
        this.client = gameClient.client;
    }

    /**
     * Loads the mod on an integrated server, runs the client entrypoints, connects the client and joins the
     * player (in creative, as the world's owner). The calling thread drives both sides until the threads start.
     */
    public static FabricGame start(Path worldDir) throws Exception {
        FabricGame game = new FabricGame(FabricHost.load(worldDir, false));
        FabricHost host = game.host;
        for (ClientModInitializer init : host.entrypoints("client", ClientModInitializer.class)) {
            init.onInitializeClient();
        }
        ServerPlayNetworking.connectClient(ClientPlayNetworking::hasReceiver, ClientPlayNetworking::receive);
        ClientPlayNetworking.connect(game.client, payload -> ServerPlayNetworking.receive(host.player, payload));
        host.player.gameMode.changeGameModeForPlayer(GameType.CREATIVE);
        host.console.join();
        game.tick();
        return game;
    }

    public static void main(String[] args) throws Exception {
        FabricGame game = start(args.length > 0 ? Path.of(args[0]) : Files.createTempDirectory("fabric-game"));
        game.gameClient.run(System.in);
    }

    /** One client tick: queued tasks, the screen's tick, END_CLIENT_TICK, then a frame is drawn. */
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

    private void endTick() {
        for (ClientTickEvents.EndTick listener : ClientTickEvents.END_CLIENT_TICK.listeners()) {
            listener.onEndTick(client);
        }
    }

    /** Mod Menu's config button for this mod, opened over the current screen. */
    private Screen modMenu(Screen parent) {
        try {
            Screen screen = null;
            for (ModMenuApi api : host.entrypoints("modmenu", ModMenuApi.class)) {
                screen = api.getModConfigScreenFactory().create(parent);
            }
            return screen;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}

// Stand-in single-player Forge game: the mod loaded as the physical client (its client-only subscribers get client
// setup, key registration and the client tick), its integrated server and the game client in one process. Packets
// of the mod's SimpleChannel go both ways through its codecs and handlers. Console words for the client are
// standin.host.GameClient's, plus `mods` (the mods list's config button).
package standin.forge;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.level.GameType;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod.EventBusSubscriber.Bus;
import net.minecraftforge.network.SimpleChannel;
import standin.host.GameClient;

public final class ForgeGame {
    public final ForgeHost host;
    public final GameClient gameClient;
    public final Minecraft client;

    private ForgeGame(ForgeHost host) {
        this.host = host;
        this.gameClient = new GameClient(host.console, () -> host.loader.post(Bus.FORGE, new TickEvent.ClientTickEvent.Post()))
                .onOpen("mods", this::configScreen);
        this.client = gameClient.client;
    }

    /**
     * Loads the mod as the client does, on an integrated server; connects the client and joins the player (in
     * creative, as the world's owner). The calling thread drives both sides until the threads start.
     */
    public static ForgeGame start(Path worldDir) throws Exception {
        ForgeGame game = new ForgeGame(ForgeHost.load(worldDir, false));
        ForgeHost host = game.host;
        SimpleChannel.toClient = (channel, player, bytes) -> channel.receive(bytes, false, null, game.client::execute);
        SimpleChannel.toServer = (channel, player, bytes) -> channel.receive(bytes, true, host.player, host.server::execute);
        host.player.gameMode.changeGameModeForPlayer(GameType.CREATIVE);
        host.console.join();
        game.tick();
        return game;
    }

    public static void main(String[] args) throws Exception {
        ForgeGame game = start(args.length > 0 ? Path.of(args[0]) : Files.createTempDirectory("forge-game"));
        game.gameClient.run(System.in);
    }

    /** One client tick: queued tasks, the screen's tick, TickEvent.ClientTickEvent.Post, then a frame is drawn. */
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
        ConfigScreenHandler.ConfigScreenFactory factory = ModList.getModContainerById(host.loader.modId)
                .flatMap(container -> container.getCustomExtension(ConfigScreenHandler.ConfigScreenFactory.class))
                .orElseThrow(() -> new IllegalStateException("The mod registered no config screen"));
        return factory.screenFunction().apply(client, parent);
    }
}

// Stand-in single-player Fabric game: the integrated server of FabricHost and the game client in one process.
// Server payloads reach the client's receivers; client payloads and commands reach the server. Console words
// for the client: key N, type <text>, press Enter|Escape|Tab|Backspace [times], click <label> | click <x> <y>,
// modmenu, png <file>, tick [N].
package standin.fabric;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import com.terraformersmc.modmenu.api.ModMenuApi;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor.DrawnText;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.level.GameType;

public final class FabricGame {
    private static final Map<String, Integer> KEYS = Map.of("enter", 257, "escape", 256, "tab", 258, "backspace", 259);

    public final FabricHost host;
    public final Minecraft client = new Minecraft(640, 360, 2);
    private volatile Thread clientThread;
    private Screen shown;

    private FabricGame(FabricHost host) {
        this.host = host;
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
        game.client.player = new LocalPlayer(new ClientPacketListener(
                command -> host.server.execute(() -> host.console.handle("/" + command))));
        host.console.on("key", game::key).on("type", text -> game.onClient(() -> game.screen().insertText(text)))
                .on("press", game::press).on("click", game::click).on("png", game::png)
                .on("modmenu", game::modMenu).on("tick", () -> game.onClient(() -> { }))
                .on("tick", n -> game.onClient(() -> { for (int i = Integer.parseInt(n); i > 1; i--) game.tick(); }));
        host.player.gameMode.changeGameModeForPlayer(GameType.CREATIVE);
        host.console.join();
        game.tick();
        return game;
    }

    public static void main(String[] args) throws Exception {
        FabricGame game = start(args.length > 0 ? Path.of(args[0]) : Files.createTempDirectory("fabric-game"));
        Thread thread = new Thread(() -> {
            while (game.host.server.isRunning()) {
                game.tick();
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "Render thread");
        thread.setDaemon(true);
        game.clientThread = thread;
        thread.start();
        game.host.console.run(System.in);
    }

    /** One client tick: queued tasks, the screen's tick, END_CLIENT_TICK, then a frame is drawn. */
    public void tick() {
        client.tick();
        for (ClientTickEvents.EndTick listener : ClientTickEvents.END_CLIENT_TICK.listeners()) {
            listener.onEndTick(client);
        }
        client.render();
        if (client.screen != shown) {
            shown = client.screen;
            System.out.println("[Client] screen: " + (shown == null ? "none" : shown.getClass().getSimpleName()));
        }
    }

    /** Without threads (tests): runs server tasks and client ticks until done holds or the time is up. */
    public boolean runUntil(BooleanSupplier done, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            host.server.runQueuedTasks();
            tick();
            Thread.sleep(20);
        }
        return true;
    }

    /** The line as typed on the console. */
    public void line(String line) {
        host.console.handle(line);
    }

    private Screen screen() {
        if (client.screen == null) throw new IllegalStateException("No screen is open");
        return client.screen;
    }

    /** Runs at the start of a client tick: on the client thread when it runs (waiting for it), else here. */
    private void onClient(Runnable action) {
        if (clientThread == null) {
            action.run();
            tick();
        } else {
            CompletableFuture.runAsync(action, client::execute).join();
        }
    }

    /** A letter or digit key: in game it clicks the key mappings on it, with a screen open the screen gets it. */
    private void key(String name) {
        int code = Character.toUpperCase(name.charAt(0));
        onClient(() -> {
            if (client.screen == null) KeyMapping.click(code);
            else client.screen.keyPressed(new KeyEvent(code, 0, 0));
        });
    }

    private void press(String args) {
        String[] parts = args.split(" ");
        Integer code = KEYS.get(parts[0].toLowerCase());
        if (code == null) throw new IllegalArgumentException("Keys: Enter, Escape, Tab, Backspace");
        int times = parts.length > 1 ? Integer.parseInt(parts[1]) : 1;
        onClient(() -> {
            for (int i = 0; i < times && client.screen != null; i++) client.screen.keyPressed(new KeyEvent(code, 0, 0));
        });
    }

    /**
     * Clicks at GUI coordinates "x y", or on the text drawn last frame that equals (else contains) the label.
     * When the text itself takes no click, the first widget right of it on its row gets the click.
     */
    private void click(String label) {
        onClient(() -> {
            String[] xy = label.split(" ");
            if (xy.length == 2 && xy[0].matches("\\d+") && xy[1].matches("\\d+")) {
                clickAt(Integer.parseInt(xy[0]), Integer.parseInt(xy[1]));
                return;
            }
            DrawnText text = find(label);
            double y = text.y() + text.height() / 2;
            if (clickAt(text.x() + text.width() / 2, y)) return;
            for (double x = text.x() + text.width() + 1; x < client.guiWidth; x += 2) {
                if (clickAt(x, y)) return;
            }
            System.out.println("[Client] nothing took the click on " + label);
        });
    }

    private DrawnText find(String label) {
        List<DrawnText> texts = client.drawnTexts();
        for (int i = texts.size() - 1; i >= 0; i--) {
            if (texts.get(i).text().equalsIgnoreCase(label)) return texts.get(i);
        }
        for (int i = texts.size() - 1; i >= 0; i--) {
            if (texts.get(i).text().toLowerCase().contains(label.toLowerCase())) return texts.get(i);
        }
        throw new IllegalArgumentException("No text on screen matches: " + label);
    }

    private boolean clickAt(double x, double y) {
        MouseButtonEvent event = new MouseButtonEvent(x, y, new MouseButtonInfo(0, 0));
        boolean taken = screen().mouseClicked(event, false);
        if (client.screen != null) client.screen.mouseReleased(event);
        return taken;
    }

    /** Mod Menu's config button for this mod, opened over the current screen. */
    private void modMenu() {
        onClient(() -> {
            try {
                for (ModMenuApi api : host.entrypoints("modmenu", ModMenuApi.class)) {
                    client.setScreenAndShow(api.getModConfigScreenFactory().create(client.screen));
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    private void png(String file) {
        onClient(() -> {
            try {
                File out = new File(file);
                ImageIO.write(client.getMainRenderTarget().image(), "png", out);
                System.out.println("[Client] saved " + out.getAbsolutePath());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }
}

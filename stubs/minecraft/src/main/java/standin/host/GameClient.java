// Stand-in host: the game client of a single-player stand-in game, shared by the loaders' games. It holds the
// Minecraft client, sends its player's commands to the console's player, ticks and draws it, and adds the
// client's console words: key N, type <text>, press Enter|Escape|Tab|Backspace [times],
// click <label> | click <x> <y>, png <file>, tick [N] (and a word per loader config button, see onOpen).
package standin.host;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;
import java.util.function.UnaryOperator;

import javax.imageio.ImageIO;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor.DrawnText;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.MinecraftServer;

public final class GameClient {
    private static final Map<String, Integer> KEYS = Map.of("enter", 257, "escape", 256, "tab", 258, "backspace", 259);

    public final Minecraft client = new Minecraft(640, 360, 2);
    private final Console console;
    private final Runnable endTick;
    private final Queue<CompletableFuture<Void>> afterFrame = new ConcurrentLinkedQueue<>();
    private volatile Thread clientThread;
    private Screen shown;

    /**
     * The client of the console's player: commands its player sends run as that player's on the server thread.
     * {@code endTick} is the loader's end-of-client-tick event, run after the queued tasks and the screen's tick.
     */
    public GameClient(Console console, Runnable endTick) {
        this.console = console;
        this.endTick = endTick;
        MinecraftServer server = console.server();
        client.player = new LocalPlayer(new ClientPacketListener(
                command -> server.execute(() -> console.handle("/" + command))));
        console.on("key", this::key).on("type", text -> onClient(() -> screen().insertText(text)))
                .on("press", this::press).on("click", this::click).on("png", this::png)
                .on("tick", () -> onClient(() -> { }))
                .on("tick", n -> onClient(() -> { for (int i = Integer.parseInt(n); i > 1; i--) tick(); }));
    }

    /** Adds a console word that opens the screen made over the current one (a mod list's config button). */
    public GameClient onOpen(String word, UnaryOperator<Screen> screen) {
        console.on(word, () -> onClient(() -> client.setScreenAndShow(screen.apply(client.screen))));
        return this;
    }

    /** Mains: a client thread ticks 20 times a second while the server runs; the console reads the input. */
    public void run(InputStream in) {
        Thread thread = new Thread(() -> {
            while (console.server().isRunning()) {
                tick();
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "Render thread");
        thread.setDaemon(true);
        clientThread = thread;
        thread.start();
        console.run(in);
    }

    /** One client tick: queued tasks, the screen's tick, the loader's end-tick event, then a frame is drawn. */
    public void tick() {
        // Here one frame is drawn per client tick, whereas the game's client draws frames between
        // ticks as often as it can.
        client.tick();
        endTick.run();
        client.render();
        for (CompletableFuture<Void> done; (done = afterFrame.poll()) != null; ) done.complete(null);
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
            console.server().runQueuedTasks();
            tick();
            Thread.sleep(20);
        }
        return true;
    }

    private Screen screen() {
        if (client.screen == null) throw new IllegalStateException("No screen is open");
        return client.screen;
    }

    /**
     * Runs at the start of a client tick and returns once that tick's frame is drawn (so the next word sees it):
     * on the client thread when it runs (waiting for it), else here.
     */
    private void onClient(Runnable action) {
        if (clientThread == null) {
            action.run();
            tick();
            return;
        }
        CompletableFuture<Void> drawn = new CompletableFuture<>();
        client.execute(() -> {
            try {
                action.run();
                afterFrame.add(drawn);
            } catch (RuntimeException e) {
                drawn.completeExceptionally(e);
            }
        });
        drawn.join();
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

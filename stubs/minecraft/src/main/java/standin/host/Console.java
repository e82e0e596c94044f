// Stand-in host console: drives the stand-in player and server from text lines (stdin or a test).
package standin.host;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/**
 * Lines: {@code /command} runs as the player's command; {@code join}, {@code leave}, {@code die}, {@code stop} do
 * those host events (and run the hooks registered for them); any other word with hooks runs its hooks;
 * {@code wait N} (only in {@link #run}) lets N seconds pass.
 */
public final class Console {
    private static final Set<String> BUILT_IN = Set.of("join", "leave", "die", "stop");

    private final MinecraftServer server;
    private final ServerPlayer player;
    private final Map<String, List<Runnable>> hooks = new ConcurrentHashMap<>();
    private final Map<String, Consumer<String>> argumentHooks = new ConcurrentHashMap<>();

    public Console(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.player = player;
    }

    public MinecraftServer server() {
        return server;
    }

    public ServerPlayer player() {
        return player;
    }

    /** Runs the hook (on the thread handling the line) each time the word is given. */
    public Console on(String word, Runnable hook) {
        hooks.computeIfAbsent(word, w -> new CopyOnWriteArrayList<>()).add(hook);
        return this;
    }

    /** Runs the hook with the rest of the line each time a line is the word, a space and more. */
    public Console on(String word, Consumer<String> hook) {
        argumentHooks.put(word, hook);
        return this;
    }

    /** After the player is in the player list and the level. */
    public Console onJoin(Runnable hook) {
        return on("join", hook);
    }

    /** Before the player leaves the list (the player is removed afterwards). */
    public Console onLeave(Runnable hook) {
        return on("leave", hook);
    }

    /** With the player dead (health 0) where it died; it respawns at spawn afterwards. */
    public Console onDie(Runnable hook) {
        return on("die", hook);
    }

    /** Before a joined player leaves and the server halts. */
    public Console onStop(Runnable hook) {
        return on("stop", hook);
    }

    /** Handles one line on the calling thread. */
    public void handle(String line) {
        String text = line.trim();
        if (text.isEmpty()) {
            return;
        }
        if (text.startsWith("/")) {
            if (!joined()) {
                System.out.println("[Console] " + player.getName().getString() + " is not online; type join");
                return;
            }
            server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), text);
            return;
        }
        switch (text) {
            case "join" -> join();
            case "leave" -> leave();
            case "die" -> die();
            case "stop" -> stop();
            default -> {
                String[] wordAndRest = text.split(" ", 2);
                if (wordAndRest.length == 2 && argumentHooks.containsKey(wordAndRest[0])) {
                    argumentHooks.get(wordAndRest[0]).accept(wordAndRest[1].trim());
                } else if (hooks.containsKey(text)) {
                    fire(text);
                } else {
                    System.out.println("[Console] /<command>, join, leave, die, stop, wait <seconds>"
                            + hooks.keySet().stream().filter(w -> !BUILT_IN.contains(w)).map(w -> ", " + w).collect(Collectors.joining())
                            + argumentHooks.keySet().stream().map(w -> ", " + w + " <text>").collect(Collectors.joining()));
                }
            }
        }
    }

    public void join() {
        if (!joined()) {
            player.teleportTo(WorldLayout.SPAWN[0], WorldLayout.SPAWN[1], WorldLayout.SPAWN[2]);
            server.getPlayerList().add(player);
            fire("join");
        }
    }

    public void leave() {
        if (joined()) {
            fire("leave");
            server.getPlayerList().remove(player);
        }
    }

    public void die() {
        if (joined()) {
            player.setHealth(0);
            fire("die");
            player.removeAllEffects();
            player.setHealth(player.getMaxHealth());
            player.teleportTo(WorldLayout.SPAWN[0], WorldLayout.SPAWN[1], WorldLayout.SPAWN[2]);
        }
    }

    public void stop() {
        fire("stop");
        leave();
        server.halt();
    }

    private boolean joined() {
        return server.getPlayerList().getPlayer(player.getUUID()) != null;
    }

    private void fire(String word) {
        for (Runnable hook : hooks.getOrDefault(word, List.of())) {
            try {
                hook.run();
            } catch (RuntimeException e) {
                System.err.println("Hook for '" + word + "' failed: " + e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads lines until {@code stop} or end of input (which stops too). Starts the server thread if needed; each
     * line is handled on it, one after another.
     */
    public void run(InputStream in) {
        server.startThread();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while (server.isRunning() && (line = reader.readLine()) != null) {
                String text = line.trim();
                try {
                    if (text.startsWith("wait ")) {
                        server.pumpUntil(() -> false, (long) (Double.parseDouble(text.substring(5).trim()) * 1000));
                    } else {
                        CompletableFuture.runAsync(() -> handle(text), server::execute).join();
                    }
                } catch (RuntimeException e) {
                    System.err.println("[Console] " + text + ": " + e);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        if (server.isRunning()) {
            CompletableFuture.runAsync(this::stop, server::execute).join();
        }
    }
}

// Stand-in for a Paper server with one world and one player: reads plugin.yml, enables the plugin,
// runs a main thread with a tick clock for the scheduler, fires join/quit/death to @EventHandler
// methods and runs console lines. Everything the player receives is printed as plain text (click
// actions shown as [text](action)) and recorded for tests.
package standin.paper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Runs one plugin with one world and one player, where a Paper server loads many plugins from
 * jars; this host instead creates the class named by the plugin.yml found on the classpath.
 */
public final class PaperHost implements Server, BukkitScheduler, PluginManager {
    static final String WORDS = "/<command>, tab <partial command>, join, quit, die, op, deop, world, stop";

    private final BlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
    private final List<Task> timers = new CopyOnWriteArrayList<>();
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final List<String> received = new CopyOnWriteArrayList<>();
    private final PrintStream out;
    private final PaperWorld world;
    private final PaperPlayer player;
    private final Thread mainThread;
    private volatile boolean running = true;
    private JavaPlugin plugin;
    private long tick;

    public PaperHost(Path worldFolder, PrintStream out) {
        this.out = out;
        this.world = new PaperWorld(worldFolder.toFile());
        this.player = new PaperPlayer(this, world, "Steve");
        this.mainThread = new Thread(this::loop, "Server thread");
        mainThread.setDaemon(true);
        mainThread.start();
        Bukkit.setServer(this);
    }

    public static void main(String[] args) throws IOException {
        Path folder = args.length > 0 ? Files.createDirectories(Path.of(args[0])) : Files.createTempDirectory("paper-world");
        PaperHost host = new PaperHost(folder, System.out);
        host.enable();
        host.startClock();
        System.out.println("Paper stand-in ready; world folder " + folder + ". Console words: " + WORDS);
        host.join();
        host.runConsole(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
        host.stop();
        System.exit(0);
    }

    public PaperPlayer player() {
        return player;
    }

    public PaperWorld world() {
        return world;
    }

    public JavaPlugin plugin() {
        return plugin;
    }

    /** Plain text of every message the player received, oldest first. */
    public List<String> received() {
        return received;
    }

    /** Waits up to ten seconds for a received message containing {@code fragment} and returns it. */
    public String awaitMessage(String fragment) {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            for (String line : received) {
                if (line.contains(fragment)) return line;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        throw new IllegalStateException("No message containing '" + fragment + "'; received: " + received);
    }

    // ---- plugin loading ----

    /** Reads plugin.yml from the classpath, creates the plugin class named there and enables it. */
    @SuppressWarnings("unchecked")
    public void enable() {
        call(() -> {
            Map<String, Object> yml = readYaml(resource("plugin.yml"));
            // Only usage and permission are read from each command; aliases, description and
            // permission-message are ignored, so an alias never dispatches here.
            Map<String, Object> cmds = (Map<String, Object>) yml.getOrDefault("commands", Map.of());
            cmds.forEach((name, props) -> {
                Map<String, Object> p = (Map<String, Object>) props;
                commands.put(name, new PluginCommand(name, (String) p.get("usage"), (String) p.get("permission")));
            });
            Map<String, Object> perms = (Map<String, Object>) yml.getOrDefault("permissions", Map.of());
            // Only each node's default is kept; children and descriptions are dropped.
            perms.forEach((node, props) -> permissionDefaults.put(node, (String) ((Map<String, Object>) props).get("default")));
            String main = (String) yml.get("main");
            try {
                plugin = (JavaPlugin) Class.forName(main).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create " + main, e);
            }
            plugin.init(this, new PluginDescriptionFile((String) yml.get("name"), main, (String) yml.get("version")), commands);
            plugin.onEnable();
        });
    }

    public void stop() {
        call(() -> plugin.onDisable());
        running = false;
    }

    String permissionDefault(String node) {
        return permissionDefaults.get(node);
    }

    private static List<String> resource(String name) {
        try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(name)) {
            if (in == null) throw new IllegalStateException(name + " not found on the classpath");
            return new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)).lines().toList();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Enough YAML for plugin.yml: nested "key:" blocks by indentation and "key: value" scalars. */
    static Map<String, Object> readYaml(List<String> lines) {
        Map<String, Object> root = new LinkedHashMap<>();
        Deque<Map<String, Object>> maps = new ArrayDeque<>(List.of(root));
        Deque<Integer> indents = new ArrayDeque<>(List.of(-1));
        for (String raw : lines) {
            if (raw.isBlank() || raw.trim().startsWith("#")) continue;
            int indent = raw.length() - raw.stripLeading().length();
            while (indent <= indents.peek()) {
                maps.pop();
                indents.pop();
            }
            String line = raw.trim();
            int colon = line.indexOf(':');
            String key = line.substring(0, colon).trim();
            String value = line.substring(colon + 1).trim();
            if (value.isEmpty()) {
                Map<String, Object> child = new LinkedHashMap<>();
                maps.peek().put(key, child);
                maps.push(child);
                indents.push(indent);
            } else {
                maps.peek().put(key, value.replaceAll("^['\"]|['\"]$", ""));
            }
        }
        return root;
    }

    // ---- main thread and scheduler ----

    private void loop() {
        while (running) {
            try {
                Runnable r = queue.poll(100, TimeUnit.MILLISECONDS);
                if (r != null) r.run();
            } catch (InterruptedException e) {
                return;
            } catch (RuntimeException e) {
                e.printStackTrace(out);
            }
        }
    }

    /** Runs {@code r} on the main thread and waits for it; its exception is thrown here. */
    public void call(Runnable r) {
        if (isPrimaryThread()) {
            r.run();
            return;
        }
        FutureTask<Void> task = new FutureTask<>(r, null);
        queue.add(task);
        try {
            task.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            throw e.getCause() instanceof RuntimeException re ? re : new IllegalStateException(e.getCause());
        }
    }

    /** Real time: one tick every 50 ms. Tests call {@link #advanceTicks} instead. */
    public void startClock() {
        Thread clock = new Thread(() -> {
            while (running) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
                queue.add(this::tick);
            }
        }, "Tick clock");
        clock.setDaemon(true);
        clock.start();
    }

    public void advanceTicks(long ticks) {
        call(() -> {
            for (long i = 0; i < ticks; i++) tick();
        });
    }

    private void tick() {
        tick++;
        for (Task t : timers) {
            if (t.due > tick) continue;
            if (t.period > 0) t.due += t.period;
            else timers.remove(t);
            t.body.run();
        }
    }

    @Override
    public boolean isPrimaryThread() {
        return Thread.currentThread() == mainThread;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public Player getPlayer(UUID id) {
        return player.isOnline() && player.getUniqueId().equals(id) ? player : null;
    }

    @Override
    public BukkitTask runTask(Plugin owner, Runnable body) {
        Task t = new Task(body, 0, 0);
        // Queued straight to the main thread, so it runs without waiting for a tick and is not
        // held back by advanceTicks, where Bukkit runs it on the next tick.
        queue.add(() -> {
            if (!t.cancelled) body.run();
        });
        return t;
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin owner, Runnable body) {
        Task t = new Task(body, 0, 0);
        // A fresh thread starts at once; Bukkit hands async tasks to a pool from the next tick.
        Thread worker = new Thread(() -> {
            if (!t.cancelled) body.run();
        }, "Async task");
        worker.setDaemon(true);
        worker.start();
        return t;
    }

    @Override
    public BukkitTask runTaskLater(Plugin owner, Runnable body, long delay) {
        Task t = new Task(body, tick + Math.max(1, delay), 0);
        timers.add(t);
        return t;
    }

    @Override
    public BukkitTask runTaskTimer(Plugin owner, Runnable body, long delay, long period) {
        Task t = new Task(body, tick + Math.max(1, delay), Math.max(1, period));
        timers.add(t);
        return t;
    }

    private final class Task implements BukkitTask {
        final Runnable body;
        final long period;
        long due;
        volatile boolean cancelled;

        Task(Runnable body, long due, long period) {
            this.body = body;
            this.due = due;
            this.period = period;
        }

        @Override
        public void cancel() {
            cancelled = true;
            timers.remove(this);
        }
    }

    // ---- events ----

    @Override
    public void registerEvents(Listener listener, Plugin owner) {
        listeners.add(listener);
    }

    /** Calls every @EventHandler method whose one parameter accepts the event. */
    public void fire(Object event) {
        call(() -> {
            for (Listener listener : listeners) {
                // Only public methods are found, where Bukkit also registers non-public
                // @EventHandler methods declared in the listener class; priority and
                // ignoreCancelled do not exist here.
                for (Method m : listener.getClass().getMethods()) {
                    if (m.isAnnotationPresent(EventHandler.class) && m.getParameterCount() == 1
                            && m.getParameterTypes()[0].isInstance(event)) {
                        try {
                            m.invoke(listener, event);
                        } catch (IllegalAccessException | InvocationTargetException e) {
                            // The handler's exception reaches the caller, where Bukkit logs it and
                            // goes on calling the other handlers.
                            throw new IllegalStateException(e.getCause() != null ? e.getCause() : e);
                        }
                    }
                }
            }
        });
    }

    public void join() {
        call(() -> {
            player.setOnline(true);
            fire(new PlayerJoinEvent(player));
        });
    }

    public void quit() {
        call(() -> {
            player.setOnline(false);
            fire(new PlayerQuitEvent(player));
        });
    }

    public void die() {
        // Only the event is fired; nothing else happens to the player here, and no drops or death
        // message are made.
        fire(new PlayerDeathEvent(player));
    }

    // ---- commands ----

    /** Runs a command line (no leading slash) on the main thread, split on single spaces as Bukkit does. */
    public boolean command(String line) {
        boolean[] result = new boolean[1];
        call(() -> result[0] = dispatch(player, line));
        return result[0];
    }

    boolean dispatch(CommandSender sender, String line) {
        String[] parts = line.split(" ");
        String label = parts[0].toLowerCase(Locale.ROOT);
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        PluginCommand command = commands.get(label);
        if (command != null) {
            return command.execute(sender, label, args);
        }
        if (label.equals("locate") && args.length == 2) {
            return locate(sender, args[0], args[1]);
        }
        sender.sendMessage(Component.text("Unknown command. Type \"/help\" for help.", NamedTextColor.RED));
        return false;
    }

    /** The vanilla locate command over the world's fixed structures; biomes are not searched here. */
    private boolean locate(CommandSender sender, String kind, String id) {
        String name = id.replace("#", "").replace("minecraft:", "");
        int[] pos = !kind.equals("structure") ? null
                : PaperWorld.STRUCTURES.get(id.startsWith("#") ? PaperWorld.STRUCTURE_TAGS.getOrDefault(name, "") : name);
        if (pos == null) {
            sender.sendMessage(Component.text("Could not find a " + kind + " of type \"" + id + "\" nearby", NamedTextColor.RED));
            return false;
        }
        long away = Math.round(Math.hypot(pos[0] - player.getLocation().getX(), pos[2] - player.getLocation().getZ()));
        sender.sendMessage(Component.text("The nearest " + id + " is at [" + pos[0] + ", ~, " + pos[2] + "] (" + away + " blocks away)"));
        return true;
    }

    /** Completions for a partial command line (no leading slash), as Bukkit's command map gives them. */
    public List<String> tabComplete(String line) {
        List<String> result = new ArrayList<>();
        call(() -> {
            int space = line.indexOf(' ');
            if (space < 0) {
                // Commands are offered whatever the player's permission, where Bukkit leaves out
                // those the sender may not use.
                commands.keySet().stream().filter(n -> n.startsWith(line.toLowerCase(Locale.ROOT))).forEach(n -> result.add("/" + n));
                return;
            }
            String label = line.substring(0, space).toLowerCase(Locale.ROOT);
            PluginCommand command = commands.get(label);
            List<String> found = command == null ? null : command.tabComplete(player, label, line.substring(space + 1).split(" ", -1));
            // A null list adds nothing, where Bukkit falls back to online player names.
            if (found != null) result.addAll(found);
        });
        return result;
    }

    // ---- what the player sees ----

    void deliver(Component message) {
        String text = render(message);
        received.add(text);
        out.println(text);
    }

    static String render(Component c) {
        StringBuilder sb = new StringBuilder(c instanceof TextComponent t ? t.content() : "");
        for (Component child : c.children()) {
            sb.append(render(child));
        }
        ClickEvent click = c.clickEvent();
        return click == null ? sb.toString() : sb + "(" + click.value() + ")";
    }

    // ---- console ----

    public void runConsole(BufferedReader in) throws IOException {
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            // Only leading blanks go: a trailing space matters to tab completion.
            String word = line.stripLeading();
            if (word.trim().equals("stop")) return;
            if (!word.isBlank()) {
                try {
                    call(() -> consoleLine(word));
                } catch (RuntimeException e) {
                    e.printStackTrace(out);
                }
            }
        }
    }

    private void consoleLine(String line) {
        if (line.startsWith("/")) {
            dispatch(player, line.substring(1));
        } else if (line.startsWith("tab ")) {
            out.println("[tab] " + String.join(", ", tabComplete(line.substring(4).replaceFirst("^/", ""))));
        } else {
            switch (line.trim()) {
                case "join" -> join();
                case "quit" -> quit();
                case "die" -> die();
                case "op", "deop" -> player.setOp(line.trim().equals("op"));
                case "world" -> printWorld();
                default -> out.println("Console words: " + WORDS);
            }
        }
    }

    private void printWorld() {
        out.println("[world] time " + world.getFullTime() + ", storm " + world.hasStorm() + ", thunder " + world.isThundering()
                + "; " + player.getName() + " at " + player.getLocation() + (player.isOp() ? " (op)" : ""));
        for (Entity e : world.entities()) {
            out.println("[world] " + e.getType().name().toLowerCase(Locale.ROOT) + " at " + e.getLocation());
        }
        for (PotionEffect effect : player.effects()) {
            out.println("[world] effect " + effect.getType().getKey() + " " + effect.getDuration() + " ticks, amplifier " + effect.getAmplifier());
        }
    }
}

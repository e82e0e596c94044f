// Stand-in for Minecraft's MinecraftServer: one overworld, the commands, the player list, a world folder and a main thread.
package net.minecraft.server;

import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.NameAndId;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.storage.LevelResource;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.host.WorldLayout;

public class MinecraftServer {
    private final Path worldDir;
    private final boolean dedicated;
    private final ServerLevel overworld;
    private final Commands commands;
    private final PlayerList playerList = new PlayerList();
    private final LinkedBlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private volatile Thread serverThread = Thread.currentThread();
    private volatile boolean started;
    private volatile boolean running = true;

    /**
     * Stand-in constructor. The calling thread counts as the main thread until {@link #startThread()}.
     * The world folder is created if missing.
     */
    public MinecraftServer(Path worldDir, boolean dedicated) {
        try {
            this.worldDir = Files.createDirectories(worldDir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        this.dedicated = dedicated;
        this.overworld = new ServerLevel(this);
        WorldLayout.populate(overworld);
        this.commands = new Commands();
    }

    public ServerLevel overworld() {
        return overworld;
    }

    public Commands getCommands() {
        return commands;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public boolean isDedicatedServer() {
        return dedicated;
    }

    /** An integrated server's owner is the player who opened the world: here, the first to join. */
    public boolean isSingleplayerOwner(NameAndId player) {
        return !dedicated && player.equals(playerList.firstJoined());
    }

    public Path getWorldPath(LevelResource resource) {
        return worldDir.resolve(resource.getId()).normalize();
    }

    public void setWeatherParameters(int clearTime, int rainTime, boolean raining, boolean thundering) {
        overworld.setWeatherParameters(clearTime, rainTime, raining, thundering);
    }

    /** Queues the task for the main thread; it never runs inline. */
    public void execute(Runnable task) {
        // This stub queues even on the main thread; Minecraft's execute runs the task at once when
        // called on its own thread.
        tasks.add(task);
    }

    public boolean isSameThread() {
        return Thread.currentThread() == serverThread;
    }

    public boolean isRunning() {
        return running;
    }

    /** Stand-in: runs every queued task now, on the calling thread (meant for the main thread). */
    public void runQueuedTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            runTask(task);
        }
    }

    /** Stand-in: one game tick on the calling thread: the level ticks, then queued tasks run. */
    public void tick() {
        overworld.tick();
        runQueuedTasks();
    }

    /**
     * Stand-in: waits until {@code done} holds or the time is up, and says whether it holds. On the main thread
     * it runs queued tasks while waiting; elsewhere it only waits (the main thread runs them).
     */
    public boolean pumpUntil(BooleanSupplier done, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() >= end) {
                return false;
            }
            try {
                if (isSameThread()) {
                    Runnable task = tasks.poll(10, TimeUnit.MILLISECONDS);
                    if (task != null) {
                        runTask(task);
                    }
                } else {
                    Thread.sleep(10);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }

    /** Stand-in: starts the "Server thread" that runs queued tasks and ticks 20 times a second until {@link #halt()}. */
    public synchronized void startThread() {
        if (started) {
            return;
        }
        started = true;
        Thread thread = new Thread(this::loop, "Server thread");
        thread.setDaemon(true);
        serverThread = thread;
        thread.start();
    }

    private void loop() {
        long nextTick = System.nanoTime();
        while (running) {
            long wait = nextTick - System.nanoTime();
            if (wait <= 0) {
                overworld.tick();
                nextTick += 50_000_000L;
                continue;
            }
            try {
                Runnable task = tasks.poll(wait, TimeUnit.NANOSECONDS);
                if (task != null) {
                    runTask(task);
                }
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void runTask(Runnable task) {
        try {
            task.run();
        } catch (RuntimeException e) {
            System.err.println("Exception on the server thread: " + e);
            e.printStackTrace();
        }
    }

    /** Stops the main thread loop. */
    public void halt() {
        running = false;
    }
}

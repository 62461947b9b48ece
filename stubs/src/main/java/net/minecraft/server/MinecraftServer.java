package net.minecraft.server;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.scores.Team;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.fml.ModLoader;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Stand-in for Minecraft's dedicated server: one level, minecraft:overworld, and one server thread
 * that runs every command and tick in turn. Time only passes through the {@code tick} command.
 */
public class MinecraftServer {
    private static final Logger LOGGER = LogManager.getLogger();

    private final ServerLevel overworld = new ServerLevel(this, Level.OVERWORLD);
    private final CommandDispatcher<CommandSourceStack> dispatcher = new Commands().getDispatcher();
    private final Consumer<String> console;
    private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private final Map<String, Team> teams = new HashMap<>();
    private final Thread thread = new Thread(this::run, "Server thread");
    private volatile boolean running = true;
    private int tickCount;

    private MinecraftServer(Consumer<String> console) {
        this.console = console;
    }

    /** Loads the mods found on the class path, with their config under the game folder, then starts the server. */
    public static MinecraftServer start(Path gameDir, Consumer<String> console) {
        Blocks.bootstrap();
        ModLoader.loadMods(gameDir);
        MinecraftServer server = new MinecraftServer(console);
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(server.dispatcher));
        server.thread.setDaemon(true);
        server.thread.start();
        LOGGER.info("Done! Type a command, or stop");
        return server;
    }

    public Iterable<ServerLevel> m_129785_() {
        return List.of(overworld);
    }

    public int m_129921_() {
        return tickCount;
    }

    public boolean m_18695_() {
        return Thread.currentThread() == thread;
    }

    /** Runs the task on the server thread: at once when called there, else in turn. */
    public <V> CompletableFuture<V> m_18691_(Supplier<V> task) {
        if (m_18695_()) return CompletableFuture.completedFuture(task.get());
        CompletableFuture<V> future = new CompletableFuture<>();
        tasks.add(() -> {
            try {
                future.complete(task.get());
            } catch (Throwable error) {
                future.completeExceptionally(error);
            }
        });
        return future;
    }

    /** On the server thread: runs queued tasks until the condition holds. */
    public void managedBlock(BooleanSupplier done) {
        while (!done.getAsBoolean()) {
            try {
                Runnable task = tasks.poll(5, TimeUnit.MILLISECONDS);
                if (task != null) task.run();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    public ServerLevel overworld() {
        return overworld;
    }

    public Map<String, Team> teams() {
        return teams;
    }

    public boolean isRunning() {
        return running;
    }

    /** Runs a command line on the server thread and waits for it; feedback goes to the console. */
    public void runCommand(String line, int permissionLevel) {
        CommandSourceStack source = new CommandSourceStack(this, permissionLevel, console);
        m_18691_(() -> {
            try {
                dispatcher.execute(line, source);
            } catch (CommandSyntaxException e) {
                console.accept(e.getMessage());
            } catch (RuntimeException e) {
                LOGGER.error("Command '{}' failed", line, e);
                console.accept("An unexpected error occurred trying to execute that command: " + e);
            }
            return null;
        }).join();
    }

    /** One tick: ServerTickEvent START, the tick count and each level advance, then END. */
    public void tick() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, this));
        tickCount++;
        overworld.tick();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, this));
    }

    /** Stops the server thread after the task it is running; waits for it unless called there. */
    public void halt() {
        if (m_18695_()) {
            running = false;
            return;
        }
        tasks.add(() -> running = false);
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void run() {
        while (running) {
            try {
                tasks.take().run();
            } catch (InterruptedException e) {
                return;
            }
        }
        LOGGER.info("Stopping the server");
        MinecraftForge.EVENT_BUS.post(new ServerStoppedEvent());
    }
}

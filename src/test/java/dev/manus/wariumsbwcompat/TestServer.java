package dev.manus.wariumsbwcompat;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;

/** The stand-in server with the mod, started as the README's start command starts it, in a folder of its own. */
final class TestServer {
    final Path dir;
    final MinecraftServer server;
    private final List<String> console = new CopyOnWriteArrayList<>();

    TestServer(String config) {
        try {
            dir = Files.createTempDirectory("server");
            if (config != null) {
                Files.createDirectories(dir.resolve("config"));
                Files.writeString(dir.resolve("config/warium_sbw_compat-common.toml"), config);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server = MinecraftServer.start(dir, console::add);
    }

    /** Runs a console command and returns what it printed. */
    String run(String command) {
        return run(command, 4);
    }

    String run(String command, int permissionLevel) {
        console.clear();
        server.runCommand(command, permissionLevel);
        return String.join("\n", console);
    }

    Entity summon(String arguments) {
        String out = run("summon " + arguments);
        return server.overworld().m_8791_(UUID.fromString(out.substring(out.lastIndexOf(' ') + 1)));
    }

    String tick(int count) {
        return run("tick " + count);
    }

    /** Ticks up to the tick before the next scan. */
    void tickToBeforeScan() {
        int left = CompatConfig.SCAN_INTERVAL_TICKS.get() - server.m_129921_() % CompatConfig.SCAN_INTERVAL_TICKS.get();
        if (left > 1) tick(left - 1);
    }

    /** Runs ticks up to and including the next scan; returns what they printed. */
    String scan() {
        tickToBeforeScan();
        return tick(1);
    }

    static String string(Entity entity, String key) {
        return entity.getPersistentData().m_128461_("warium_sbw_bridge." + key);
    }

    static double number(Entity entity, String key) {
        return entity.getPersistentData().m_128459_("warium_sbw_bridge." + key);
    }

    static boolean flag(Entity entity, String key) {
        return entity.getPersistentData().m_128471_("warium_sbw_bridge." + key);
    }
}

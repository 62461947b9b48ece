package net.minecraft.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Path;

/**
 * Stand-in for Minecraft's dedicated server start: loads the mods, then runs each line read from
 * standard input as a console command (permission level 4) until {@code stop} or end of input.
 */
public final class Main {
    private Main() {}

    public static void main(String[] args) throws IOException {
        MinecraftServer server = MinecraftServer.start(Path.of(""), System.out::println);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while (server.isRunning() && (line = in.readLine()) != null) {
            if (!line.isBlank()) server.runCommand(line.trim(), 4);
        }
        server.halt();
    }
}

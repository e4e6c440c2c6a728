package org.lanrera.lsentityclear;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.Main;

import org.junit.jupiter.api.io.TempDir;
import org.lanrera.lsentityclear.rust.RustBridge;

/**
 * Starts the stand-in server once per test class (each class runs in a JVM of its own, since the
 * mod's state is static) and runs console lines on it as a user would type them.
 */
abstract class ServerHarness {
    @TempDir
    static Path gameDir;
    static Main server;

    /** Starts the server, first writing the config file when one is given, then runs the lines. */
    static void start(String configToml, String... lines) throws Exception {
        if (configToml != null) {
            Files.createDirectories(configFile().getParent());
            Files.writeString(configFile(), configToml);
        }
        server = new Main(gameDir);
        run(lines);
    }

    static Path configFile() {
        return gameDir.resolve("config/lsentityclear-common.toml");
    }

    /** Runs the lines and returns what they printed, replies and log alike. */
    static String run(String... lines) {
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            for (String line : lines) {
                server.handle(line);
            }
        } finally {
            System.setOut(console);
        }
        console.print(printed.toString(StandardCharsets.UTF_8));
        return printed.toString(StandardCharsets.UTF_8);
    }

    /** Replaces the config file with these lines and runs "entityclear reload". */
    static String reload(String... tomlLines) throws IOException {
        Files.writeString(configFile(), String.join("\n", tomlLines) + "\n");
        return run("entityclear reload");
    }

    static String rule(String rule) {
        return "[entities]\nrules = [\"" + rule + "\"]";
    }

    /** Despawns counted on the path this run takes. */
    static long despawns() {
        return RustBridge.isAvailable() ? StatsTracker.rustDespawns() : StatsTracker.javaDespawns();
    }
}

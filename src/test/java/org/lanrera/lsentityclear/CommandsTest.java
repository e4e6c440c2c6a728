/*
 * Drives the mod's entityclear commands through console lines on a server started with no config
 * file, so the mod writes its defaults on first start. One test rewrites the file and reloads to
 * check how rules are parsed, how the legacy areaRadius fills gaps, that a wrongly typed value
 * falls back to defaults and what happens when the file is gone. The others check the debug flag,
 * the stats lines and that a player at permission level 0 cannot reach the commands. All tests
 * share one server and the static Config and StatsTracker state, so counters are compared with
 * values read before acting, and the debug flag is turned off again at the end.
 */
package org.lanrera.lsentityclear;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lanrera.lsentityclear.rust.RustBridge;

class CommandsTest extends ServerHarness {
    @BeforeAll
    static void startWithoutConfig() throws Exception {
        start(null);
    }

    @Test
    void reloadReadsTheEditedFileAndFallsBackWithoutOne() throws Exception {
        assertTrue(Files.readString(configFile()).contains("perTypeLimit = 3"), "first start writes the defaults");
        // The four rules are a full rule, one that gives only a limit, one with no id, and one
        // whose id has uppercase letters and a space and so fails the id pattern.
        String reply = reload("[defaults]", "areaRadius = 10", "yHalfExtent = 6", "despawnOutOfAreaSeconds = 7",
                "[entities]", "rules = [\"id=minecraft:zombie; limit=2; xz=16; y=8; despawn=5\", "
                        + "\"id=minecraft:skeleton; limit=3\", \"limit=4; xz=9\", \"id=Bad Id; limit=1\"]");
        assertTrue(reply.contains("[lsentityclear] Config reloaded."), reply);
        // EntityRule takes limit, xz extent, y extent and despawn seconds in that order, so the
        // zombie keeps every value its own rule gives.
        assertEquals(new Config.EntityRule(2, 16, 8, 5), Config.rules.get(new ResourceLocation("minecraft:zombie")));
        // The legacy radius fills in only the extent the file leaves out.
        assertEquals(new Config.EntityRule(3, 10, 6, 7), Config.rules.get(new ResourceLocation("minecraft:skeleton")));
        assertEquals(2, Config.rules.size(), "lines without a valid id are skipped");

        // debug expects a boolean, so the quoted "yes" is a value of the wrong type, and the
        // asserts show it discards the whole file: the pig rule is dropped and xzHalfExtent stays
        // 48 rather than 20.
        reload("[general]", "debug = \"yes\"", "[defaults]", "xzHalfExtent = 20", rule("id=minecraft:pig; limit=1"));
        assertTrue(Config.rules.isEmpty(), "a value of the wrong type falls back to the spec's values");
        assertEquals(48, Config.defaultAreaXZ);

        // Loading a pig rule first shows that a reload with the file deleted clears the rules
        // instead of keeping the last ones.
        reload(rule("id=minecraft:pig; limit=1"));
        Files.delete(configFile());
        run("entityclear reload");
        assertTrue(Config.rules.isEmpty());
    }

    @Test
    void debugShowsAndSetsTheFlag() {
        // Setting off first keeps the test independent of whatever an earlier test in this class
        // left.
        assertTrue(run("entityclear debug off", "entityclear debug").contains("[lsentityclear] Debug is false"));
        assertFalse(run("spawn pig 0 64 0").contains("ALLOW minecraft:pig"));
        assertTrue(run("entityclear debug toggle").contains("Debug set to true"));
        assertTrue(run("spawn pig 0 64 0").contains("[lsentityclear] ALLOW minecraft:pig at (0.0, 64.0, 0.0)"));
        assertTrue(run("entityclear debug on", "entityclear debug").contains("Debug is true"));
        // Config is static and shared by the other tests, so the flag is put back.
        run("entityclear debug off");
    }

    @Test
    void statsPrintTheCountersTheJobsMoved() {
        long checks = StatsTracker.javaSpawnChecks();
        long cycles = StatsTracker.rustTickCycles() + StatsTracker.javaTickCycles();
        // The spawn comes before the only tick in this class, so no cycle has run yet and the Java
        // check counts it on either run; the 20 ticks give exactly one cycle on whichever path
        // runs.
        run("spawn cow 5 64 5", "tick 20");
        assertEquals(checks + 1, StatsTracker.javaSpawnChecks());
        assertEquals(cycles + 1, StatsTracker.rustTickCycles() + StatsTracker.javaTickCycles());
        String stats = run("entityclear stats");
        assertTrue(stats.contains(String.format("[lsentityclear] Java spawn: %d checks (%d allow / %d deny)",
                StatsTracker.javaSpawnChecks(), StatsTracker.javaSpawnAllows(), StatsTracker.javaSpawnDenies())), stats);
        // The expected tick line depends on the run: with the library every cycle is Rust's with
        // no fallback, without it the fallback and Java counts are printed.
        assertTrue(stats.contains(RustBridge.isAvailable() ? "Ticks: Rust " + StatsTracker.rustTickCycles() + " cycles (0 fallback)"
                : "(" + StatsTracker.rustTickFallbacks() + " fallback) / Java " + StatsTracker.javaTickCycles() + " cycles"), stats);
        assertTrue(stats.contains("[lsentityclear] Rust spawn: ") && stats.contains("[lsentityclear] Despawns: Rust "), stats);
    }

    @Test
    void playersWithoutPermissionAreRefused() {
        run("join alex 0 64 0");
        // "as" runs the rest of the line at permission level 0, and the commands' requirement
        // hides them, so the reply is the dispatcher's unknown-command message rather than a
        // refusal.
        assertTrue(run("as alex entityclear stats").contains("Unknown or incomplete command"));
        assertTrue(run("as alex entityclear reload").contains("Unknown or incomplete command"));
    }
}

/*
 * Checks that the native path decides spawns and despawns once a cycle has given it the world's
 * state; the class is skipped unless the library loads. The zombie rule is written before start
 * and steve stands at the origin. The counters start at zero in this class's own JVM, so absolute
 * values are asserted.
 */
package org.lanrera.lsentityclear;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lanrera.lsentityclear.rust.RustBridge;

/** Runs only where the native library loads. */
class RustPathTest extends ServerHarness {
    @BeforeAll
    static void startWithTheLibrary() throws Exception {
        assumeTrue(RustBridge.isAvailable());
        start(rule("id=minecraft:zombie; limit=2; xz=16; y=8; despawn=5"), "join steve 0 64 0");
    }

    @Test
    void rustDecidesSpawnsAndDespawnsOnceItHasAPicture() {
        // With no tick run yet, Rust has nothing to decide from, so this spawn falls back to Java
        // and is allowed.
        assertTrue(run("spawn zombie 1 64 1").contains("spawned"));
        assertEquals(1, StatsTracker.rustSpawnFallbacks(), "no cycle has run yet");

        run("summon zombie 2 64 2", "tick 20");
        // After a cycle has seen two zombies, a third reaches the limit of 2 and Rust denies it.
        assertTrue(run("spawn zombie 3 64 3").contains("denied at the position check"));
        assertEquals(1, StatsTracker.rustSpawnDenies());
        // z=17 is one block past xz=16 from steve, so no player's area holds the point.
        assertTrue(run("spawn zombie 0 64 17").contains("denied at the position check"), "no player in the area");
        assertEquals(2, StatsTracker.rustSpawnDenies());

        // Killed mobs leave the native picture without waiting for another cycle.
        run("kill zombie");
        assertTrue(run("spawn zombie 3 64 3").contains("spawned"));
        assertEquals(1, StatsTracker.rustSpawnAllows());
        // The Java check count stays at 1, so only the first fallback spawn went to Java.
        assertEquals(1, StatsTracker.javaSpawnChecks());

        // With steve 300 blocks away, 60 ticks are short of despawn=5's 100 ticks; the 100 more
        // ticks pass them and Rust, not Java, counts the despawn.
        run("tp steve 300 64 300", "tick 60");
        assertTrue(run("list").contains("minecraft:zombie=1"));
        run("tick 100");
        assertFalse(run("list").contains("zombie"));
        assertEquals(1, StatsTracker.rustDespawns());
        assertEquals(0, StatsTracker.javaDespawns());
    }
}

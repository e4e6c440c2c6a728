/*
 * Checks the per-chunk spawn throttle: with attemptIntervalTicks set, each chunk gets one spawn
 * pass per interval, and a chunk is held back for a full interval when first seen. pass() runs one
 * natural spawn of a pig and returns only its outcome line.
 */
package org.lanrera.lsentityclear;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.minecraft.server.Main;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ThrottleTest extends ServerHarness {
    @BeforeAll
    static void startServer() throws Exception {
        start(null);
    }

    private static String pass(String x, String z) {
        return run("spawn pig " + x + " 64 " + z).trim();
    }

    @Test
    void eachChunkGetsOnePassAnInterval() throws Exception {
        reload("[spawning]", "attemptIntervalTicks = 400");
        assertEquals("Spawn pig: pass cancelled", pass("0", "0"), "a chunk is held back when first seen");
        run("tick 399");
        // (15, 15) is still chunk (0, 0), and 399 ticks are one short of the interval.
        assertEquals("Spawn pig: pass cancelled", pass("15", "15"));
        // (16, 0) is chunk (1, 0), seen for the first time now, so it starts its own 400-tick
        // wait.
        assertEquals("Spawn pig: pass cancelled", pass("16", "0"), "another chunk has its own window");
        run("tick 1");
        assertEquals("Spawn pig: spawned", pass("1", "1"));
        // The same chunk in the same tick has already used its pass.
        assertEquals("Spawn pig: pass cancelled", pass("1", "1"));
        run("tick 399");
        assertEquals("Spawn pig: pass cancelled", pass("1", "1"));
        run("tick 1");
        assertEquals("Spawn pig: spawned", pass("1", "1"));

        reload("[spawning]", "attemptIntervalTicks = 1");
        // An interval of 1 lets every pass through, even two in the same tick.
        assertEquals("Spawn pig: spawned", pass("1", "1"));
        assertEquals("Spawn pig: spawned", pass("1", "1"));
    }

    @Test
    void anotherWorldOpenedInTheSameProcessKeepsItsOwnSchedule() throws Exception {
        reload("[spawning]", "attemptIntervalTicks = 400");
        run("tick 2000");
        // (100, 100) is chunk (6, 6), first seen at tick 2000, so it is held back.
        assertEquals("Spawn pig: pass cancelled", pass("100", "100"));
        // A second server object in the same JVM opens a new level; the chunk is again held back
        // and passes only after 400 of the new level's ticks.
        server = new Main(gameDir);
        assertEquals("Spawn pig: pass cancelled", pass("100", "100"));
        run("tick 400");
        assertEquals("Spawn pig: spawned", pass("100", "100"));
    }
}

/*
 * Checks the out-of-area despawn timer by moving one player, steve, in and out of a zombie's area,
 * and checks that killed zombies no longer count toward the limit. Each test starts with no
 * zombies and steve at the origin. Counts are read through despawns(), so the same assertions hold
 * on the Rust and Java runs.
 */
package org.lanrera.lsentityclear;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DespawnTest extends ServerHarness {
    @BeforeAll
    static void startWithAPlayer() throws Exception {
        start(null, "join steve 0 64 0");
    }

    @BeforeEach
    void clear() {
        run("kill zombie", "tp steve 0 64 0");
    }

    @Test
    void mobLeftOutsideEveryAreaDespawnsAfterItsSeconds() throws Exception {
        reload(rule("id=minecraft:zombie; limit=5; xz=16; y=8; despawn=5"));
        long before = despawns();
        // At 20 ticks a second, despawn=5 is 100 ticks, so 60 ticks away leave the zombie in
        // place.
        run("summon zombie 1 64 1", "tp steve 200 64 200", "tick 60");
        assertTrue(run("list").contains("minecraft:zombie=1"));
        run("tp steve 0 64 0", "tick 100");
        assertTrue(run("list").contains("minecraft:zombie=1"), "a player back in the area stops the timer");
        // 120 ticks away exceed the 100 ticks of despawn=5, so the zombie goes and exactly one
        // despawn is counted.
        run("tp steve 200 64 200", "tick 120");
        assertFalse(run("list").contains("zombie"));
        assertEquals(before + 1, despawns());

        // despawn=0 turns the timer off: 200 ticks away leave the zombie and the despawn count
        // unchanged.
        reload(rule("id=minecraft:zombie; limit=5; xz=16; y=8; despawn=0"));
        run("tp steve 0 64 0", "summon zombie 1 64 1", "tp steve 200 64 200", "tick 200");
        assertTrue(run("list").contains("minecraft:zombie=1"));
        assertEquals(before + 1, despawns());
    }

    @Test
    void killedMobIsNoLongerCounted() throws Exception {
        reload(rule("id=minecraft:zombie; limit=1; xz=16; y=8; despawn=5"));
        // The 20 ticks let the first zombie be counted, so the second summon meets the limit of 1.
        assertTrue(run("summon zombie 1 64 1", "tick 20", "summon zombie 2 64 2").contains("Refused zombie"));
        run("kill zombie");
        assertTrue(run("summon zombie 2 64 2").contains("Summoned zombie"));
    }
}

/*
 * Checks the spawn position check and the limits applied when a mob joins the level, with steve at
 * the origin. Before each test every zombie, skeleton and pig is killed and steve is moved back to
 * the origin, so each test starts from an empty world.
 */
package org.lanrera.lsentityclear;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** No tick runs here, so Rust has no picture yet and the Java check decides on both runs. */
class SpawnTest extends ServerHarness {
    private static final String ZOMBIE_RULE = rule("id=minecraft:zombie; limit=2; xz=16; y=8; despawn=5");

    @BeforeAll
    static void startWithAPlayer() throws Exception {
        start(null, "join steve 0 64 0");
    }

    @BeforeEach
    void clear() {
        run("kill zombie", "kill skeleton", "kill pig", "tp steve 0 64 0");
    }

    @Test
    void positionCheckDeniesWithoutAPlayerOrAtTheLimit() throws Exception {
        reload(ZOMBIE_RULE);
        long denies = StatsTracker.javaSpawnDenies();
        // z=17 lies one block past xz=16, outside steve's area.
        assertTrue(run("spawn zombie 0 64 17").contains("denied at the position check"));
        // (16, 72, -16) is on the xz edge and 8 above y=64, so both bounds count as inside.
        assertTrue(run("spawn zombie 16 72 -16").contains("spawned"), "the area's bounds are inside");
        assertTrue(run("spawn zombie 1 64 1").contains("spawned"));
        // Two zombies now stand in the area, meeting the limit of 2; with the 266 denial that
        // makes two denies.
        assertTrue(run("spawn zombie 2 64 2").contains("denied at the position check"));
        assertEquals(denies + 2, StatsTracker.javaSpawnDenies());
    }

    @Test
    void countIsTakenAroundTheNearestPlayer() throws Exception {
        reload(ZOMBIE_RULE);
        // Alex stands at x=30, so the zombies at x=-5 and -6 are within 16 of steve but 35 from
        // alex.
        run("join alex 30 64 0", "summon zombie -5 64 0", "summon zombie -6 64 0");
        // Both zombies are in steve's area only; the spawn point is nearer to alex.
        assertTrue(run("spawn zombie 16 64 0").contains("spawned"));
        run("tp alex 300 64 300");
        // Once alex is far away, steve is the nearest player, and his area already holds the two
        // summoned zombies.
        assertTrue(run("spawn zombie 16 64 0").contains("denied at the position check"));
    }

    @Test
    void joinIsRefusedBeyondTheLimitOrOutsideEveryArea() throws Exception {
        reload(ZOMBIE_RULE);
        // (100, 64, 100) is outside every player's area, so the join is refused.
        assertTrue(run("summon zombie 100 64 100").contains("Refused zombie"));
        assertTrue(run("summon zombie 1 64 1", "summon zombie 2 64 2").contains("Summoned zombie\nSummoned zombie"));
        assertTrue(run("summon zombie 3 64 3").contains("Refused zombie"));
        assertTrue(run("list").contains("minecraft:zombie=2"));
        // Loaded joins are kept even outside every area and past the limit.
        assertTrue(run("load zombie 100 64 100", "load zombie 3 64 3").contains("Loaded zombie\nLoaded zombie"),
                "mobs saved with their chunk are kept");
    }

    @Test
    void enemyFilterLimitsMonstersButNotAnimals() throws Exception {
        // No entity rules are given, so only the enemy filter with a limit of 1 for each type
        // applies.
        reload("[enemyFilter]", "enabled = true", "perTypeLimit = 1");
        assertTrue(run("summon skeleton 40 64 0").contains("Summoned skeleton"), "the default area is 48 blocks");
        // A skeleton already stands in steve's area, so this one exceeds the filter's limit of 1.
        assertTrue(run("summon skeleton 3 64 3").contains("Refused skeleton"));
        assertTrue(run("summon pig 3 64 3", "summon pig 4 64 4").contains("Summoned pig\nSummoned pig"));
        assertTrue(run("summon zombie 2 64 2").contains("Summoned zombie"), "each monster type has its own limit");
    }
}

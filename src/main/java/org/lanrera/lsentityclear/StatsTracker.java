/*
 * Holds process-wide counters for SpawnHandler's spawn and tick decisions, split between the
 * RustBridge path and the Java fallback. Each counter is a static LongAdder, so handlers on any
 * thread can bump it cheaply, and each getter returns the current sum(). Reading several getters
 * one after another does not give an atomic snapshot across counters. Nothing here resets them.
 */
package org.lanrera.lsentityclear;

import java.util.concurrent.atomic.LongAdder;

public final class StatsTracker {
    /**
     * Counts bridge spawn calls. In SpawnHandler each such call ends either in an allow or deny
     * decision or in a fallback.
     */
    private static final LongAdder RUST_SPAWN_REQUESTS = new LongAdder();
    private static final LongAdder RUST_SPAWN_FALLBACKS = new LongAdder();
    private static final LongAdder RUST_SPAWN_ALLOWS = new LongAdder();
    private static final LongAdder RUST_SPAWN_DENIES = new LongAdder();

    /**
     * incrementJavaSpawnCheck is the only writer of these three counters and bumps the total
     * together with exactly one of allows or denies, so checks equal allows plus denies once
     * updates settle.
     */
    private static final LongAdder JAVA_SPAWN_CHECKS = new LongAdder();
    private static final LongAdder JAVA_SPAWN_ALLOWS = new LongAdder();
    private static final LongAdder JAVA_SPAWN_DENIES = new LongAdder();

    /**
     * A cycle is one 20-tick pass over a level, counted under the path that handled it.
     */
    private static final LongAdder RUST_TICK_CYCLES = new LongAdder();
    private static final LongAdder RUST_TICK_FALLBACKS = new LongAdder();
    private static final LongAdder JAVA_TICK_CYCLES = new LongAdder();
    private static final LongAdder RUST_DESPAWNS = new LongAdder();
    private static final LongAdder JAVA_DESPAWNS = new LongAdder();

    /**
     * Static-only holder; the private constructor prevents instances.
     */
    private StatsTracker() {}

    public static void incrementRustSpawnRequest() {
        RUST_SPAWN_REQUESTS.increment();
    }

    public static void incrementRustSpawnFallback() {
        RUST_SPAWN_FALLBACKS.increment();
    }

    public static void recordRustSpawnDecision(boolean allow) {
        if (allow) {
            RUST_SPAWN_ALLOWS.increment();
        } else {
            RUST_SPAWN_DENIES.increment();
        }
    }

    public static void incrementJavaSpawnCheck(boolean allow) {
        JAVA_SPAWN_CHECKS.increment();
        if (allow) {
            JAVA_SPAWN_ALLOWS.increment();
        } else {
            JAVA_SPAWN_DENIES.increment();
        }
    }

    public static void incrementRustTickCycle() {
        RUST_TICK_CYCLES.increment();
    }

    public static void incrementRustTickFallback() {
        RUST_TICK_FALLBACKS.increment();
    }

    public static void incrementJavaTickCycle() {
        JAVA_TICK_CYCLES.increment();
    }

    /**
     * Counts of zero or less are ignored, so this total never decreases.
     */
    public static void addRustDespawns(int count) {
        if (count > 0) {
            RUST_DESPAWNS.add(count);
        }
    }

    public static void incrementJavaDespawns() {
        JAVA_DESPAWNS.increment();
    }

    /**
     * sum() adds the adder's cells at call time, and updates running concurrently may or may not
     * be included.
     */
    public static long rustSpawnRequests() {
        return RUST_SPAWN_REQUESTS.sum();
    }

    public static long rustSpawnFallbacks() {
        return RUST_SPAWN_FALLBACKS.sum();
    }

    public static long rustSpawnAllows() {
        return RUST_SPAWN_ALLOWS.sum();
    }

    public static long rustSpawnDenies() {
        return RUST_SPAWN_DENIES.sum();
    }

    public static long javaSpawnChecks() {
        return JAVA_SPAWN_CHECKS.sum();
    }

    public static long javaSpawnAllows() {
        return JAVA_SPAWN_ALLOWS.sum();
    }

    public static long javaSpawnDenies() {
        return JAVA_SPAWN_DENIES.sum();
    }

    public static long rustTickCycles() {
        return RUST_TICK_CYCLES.sum();
    }

    public static long rustTickFallbacks() {
        return RUST_TICK_FALLBACKS.sum();
    }

    public static long javaTickCycles() {
        return JAVA_TICK_CYCLES.sum();
    }

    public static long rustDespawns() {
        return RUST_DESPAWNS.sum();
    }

    public static long javaDespawns() {
        return JAVA_DESPAWNS.sum();
    }
}

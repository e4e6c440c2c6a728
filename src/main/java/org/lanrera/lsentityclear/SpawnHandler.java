/*
 * Enforces per-entity-type population rules from Config. A spawn position check or a level join is
 * refused when no player stands inside the rule's box around the entity, or when the nearest such
 * player already has the type's limit of that type around them. Entities that pass are recorded
 * per level in TRACKED, and every 20 ticks each server level's tick walks that set and despawns
 * entities that have stayed outside every player's box for the rule's despawnSeconds. While
 * RustBridge.isAvailable() is true, the spawn decision and the timer work go to the bridge, and
 * the Java checks run when a spawn answer is null. Leaving a level clears an entity from both maps
 * and from the bridge.
 */
package org.lanrera.lsentityclear;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.lanrera.lsentityclear.rust.RustBridge;

@Mod.EventBusSubscriber(modid = Lsentityclear.MODID, bus = Mod.EventBusSubscriber.Bus.FORGE)
public class SpawnHandler {

    // THREAD-SAFE структуры
    private static final Map<ResourceKey<Level>, Set<UUID>> TRACKED = new ConcurrentHashMap<>();
    /**
     * Tick value at which a tracked entity's despawn timer expires, keyed by UUID. An entry exists
     * only while a timer is running, so a missing key means no timer is counting down for that
     * entity.
     */
    private static final Map<UUID, Long> OUTSIDE_EXPIRE_TICK = new ConcurrentHashMap<>();

    /**
     * Numeric type ids sent to RustBridge, computed once per EntityType by typeIndex.
     */
    private static final Map<EntityType<?>, Integer> TYPE_INDEX_CACHE = new ConcurrentHashMap<>();
    /**
     * Source of ids for types with no registry key; the first such type gets 1.
     */
    private static final AtomicInteger TYPE_INDEX_SEQUENCE = new AtomicInteger();

    // THREAD-SAFE доступ к множеству tracked
    private static Set<UUID> trackedSet(ServerLevel level) {
        // Creates a concurrent key set the first time a level's key is seen, so callers always get
        // a set they can add to or remove from without extra locking.
        return TRACKED.computeIfAbsent(level.m_46472_(), k -> ConcurrentHashMap.newKeySet());
    }

    // ===== Лимит на спавне =====
    @SubscribeEvent
    public static void onCheckSpawn(MobSpawnEvent.PositionCheck e) {
        // Only server levels are handled; on other levels the event result is left untouched.
        if (!(e.getLevel() instanceof ServerLevel level)) return;

        LivingEntity le = e.getEntity();
        RuleSnapshot rule = resolveRule(le);
        // The bridge is consulted only for entities that have a rule, and its answer replaces the
        // Java check entirely unless it is null.
        if (RustBridge.isAvailable() && rule != null) {
            StatsTracker.incrementRustSpawnRequest();
            int typeId = typeIndex(le.m_6095_());
            Boolean decision = RustBridge.checkSpawn(
                    level.m_46472_(),
                    typeId,
                    rule.limit(),
                    rule.xzHalf(),
                    rule.yHalf(),
                    e.getX(),
                    e.getY(),
                    e.getZ()
            );
            // A null answer means the bridge gave no decision, so a fallback is recorded and the
            // Java check below runs with the same rule.
            if (decision != null) {
                StatsTracker.recordRustSpawnDecision(decision);
                if (!decision) {
                    Lsentityclear.debug("DENY {} at ({}, {}, {}) via Rust", typeKey(le.m_6095_()),
                            e.getX(), e.getY(), e.getZ());
                    e.setResult(Event.Result.DENY);
                } else {
                    Lsentityclear.debug("ALLOW {} at ({}, {}, {}) via Rust", typeKey(le.m_6095_()),
                            e.getX(), e.getY(), e.getZ());
                }
                return;
            } else {
                StatsTracker.incrementRustSpawnFallback();
            }
        }
        // With no rule the bridge was never called, and the check is counted as a Java allow.
        if (rule == null) {
            StatsTracker.incrementJavaSpawnCheck(true);
            Lsentityclear.debug("ALLOW {} at ({}, {}, {}) — no matching rule (enemyFilterEnabled={}, category={})",
                    typeKey(le.m_6095_()), e.getX(), e.getY(), e.getZ(),
                    Config.enemyFilterEnabled, le.m_6095_().m_20674_());
            // Правил нет — сущность не под нашим контролем
            return;
        }

        // Игрока ищем в прямоугольнике вокруг позиции спавна
        final double mx = e.getX(), my = e.getY(), mz = e.getZ();

        Lsentityclear.debug("RULE {} -> limit={}, xzHalf={}, yHalf={}, despawn={}s",
                typeKey(le.m_6095_()), rule.limit(), rule.xzHalf(), rule.yHalf(), rule.despawnSeconds());

        // Без игрока в области спавн запрещается
        ServerPlayer nearestPlayer = findNearestPlayerContaining(level, mx, my, mz, rule.xzHalf(), rule.yHalf());
        // The box is centred on each player, not on the spawn point: a player at x=100 with
        // xzHalf=32 covers spawns from x=68 to x=132 inclusive.
        if (nearestPlayer == null) {
            Lsentityclear.debug("DENY {} at ({}, {}, {}) — no player within XZ ±{}, Y ±{}",
                    typeKey(le.m_6095_()), mx, my, mz, rule.xzHalf(), rule.yHalf());
            StatsTracker.incrementJavaSpawnCheck(false);
            e.setResult(Event.Result.DENY);
            return;
        }

        // Counts living entities of exactly this type inside the box around the nearest qualifying
        // player, so the limit applies per player area. With limit 4, a count of 4 denies and a
        // count of 3 allows.
        final int current = countEntitiesOfType(level, nearestPlayer, rule.xzHalf(), rule.yHalf(), le.m_6095_());
        if (current >= rule.limit()) {
            Lsentityclear.debug("DENY {} at ({}, {}, {}) — count={} >= limit={} near {}",
                    typeKey(le.m_6095_()), mx, my, mz, current, rule.limit(), nearestPlayer.m_36316_().getName());
            StatsTracker.incrementJavaSpawnCheck(false);
            e.setResult(Event.Result.DENY);
        } else {
            Lsentityclear.debug("ALLOW {} at ({}, {}, {}) — count={} < limit={} near {}",
                    typeKey(le.m_6095_()), mx, my, mz, current, rule.limit(), nearestPlayer.m_36316_().getName());
            StatsTracker.incrementJavaSpawnCheck(true);
        }
    }

    // Страховочная проверка лимита на join и учёт для таймера исчезновения
    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent e) {
        // Applies the same area and limit rules to every living entity joining a server level, not
        // only spawns checked in onCheckSpawn, except those loaded with their chunk.
        if (!(e.getLevel() instanceof ServerLevel level)) return;
        var entity = e.getEntity();
        if (!(entity instanceof LivingEntity le)) return;

        RuleSnapshot rule = resolveRule(le);
        // Entities with no rule join unchanged and are not tracked, so the despawn timer never
        // sees them.
        if (rule == null) return;

        // An entity saved with its chunk is already part of the world; cancelling its join would
        // delete it, so it is only tracked.
        if (e.loadedFromDisk()) {
            trackedSet(level).add(entity.m_20148_());
            return;
        }

        // Same area and limit tests as onCheckSpawn, using the entity's current position.
        ServerPlayer nearestPlayer = findNearestPlayerContaining(level, le.m_20185_(), le.m_20186_(), le.m_20189_(), rule.xzHalf(), rule.yHalf());
        if (nearestPlayer == null) {
            Lsentityclear.debug("CANCEL join {} at ({}, {}, {}) — no player within XZ ±{}, Y ±{}",
                    typeKey(le.m_6095_()), le.m_20185_(), le.m_20186_(), le.m_20189_(), rule.xzHalf(), rule.yHalf());
            // A cancelled join adds nothing to TRACKED.
            e.setCanceled(true);
            return;
        }

        int current = countEntitiesOfType(level, nearestPlayer, rule.xzHalf(), rule.yHalf(), le.m_6095_());
        if (current >= rule.limit()) {
            Lsentityclear.debug("CANCEL join {} at ({}, {}, {}) — count={} >= limit={} near {}",
                    typeKey(le.m_6095_()), le.m_20185_(), le.m_20186_(), le.m_20189_(), current, rule.limit(), nearestPlayer.m_36316_().getName());
            e.setCanceled(true);
            return;
        }

        // Entities that pass both checks are tracked for the despawn timer.
        trackedSet(level).add(entity.m_20148_());
        Lsentityclear.debug("TRACK {} joined at ({}, {}, {})",
                typeKey(le.m_6095_()), le.m_20185_(), le.m_20186_(), le.m_20189_());
    }

    @SubscribeEvent
    public static void onEntityLeave(EntityLeaveLevelEvent e) {
        var entity = e.getEntity();
        // Drops the UUID from this level's set and from the bridge state under the same level key
        // that was used when it was sent.
        if (e.getLevel() instanceof ServerLevel level) {
            trackedSet(level).remove(entity.m_20148_());
            if (RustBridge.isAvailable()) {
                RustBridge.removeEntity(level.m_46472_(), entity.m_20148_());
            }
        } else {
            // Without a server level there is no key to pick, so the UUID is removed from every
            // level's set.
            TRACKED.values().forEach(set -> set.remove(entity.m_20148_()));
        }
        // Runs for every leave, whatever the level type, so a timer entry cannot outlive the
        // entity's presence in the level.
        OUTSIDE_EXPIRE_TICK.remove(entity.m_20148_());
    }

    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent e) {
        // Only the END phase counts. With the 20-tick gate below, the body runs on ticks whose
        // value is a multiple of 20, and since timers start on such ticks, expiry values are
        // multiples of 20 too.
        if (e.phase != TickEvent.Phase.END) return;
        if (!(e.level instanceof ServerLevel level)) return;

        final long now = level.m_46467_();
        if (now % 20L != 0L) return; // раз в секунду

        Set<UUID> set = trackedSet(level);
        // The bridge path snapshots every player and every tracked entity with its current rule,
        // then lets processTick return the UUIDs to despawn. On this path, UUIDs that no longer
        // resolve or have no active timer rule are dropped from tracking.
        if (RustBridge.isAvailable()) {
            StatsTracker.incrementRustTickCycle();
            List<RustBridge.PlayerSnapshot> players = new ArrayList<>(level.m_6907_().size());
            for (ServerPlayer player : level.m_6907_()) {
                players.add(RustBridge.snapshot(player));
            }
            List<RustBridge.EntitySnapshot> entitySnapshots = new ArrayList<>(set.size());
            // Iterates over a copy because entries are removed inside the loop.
            for (UUID uuid : new ArrayList<>(set)) {
                Entity entity = level.m_8791_(uuid);
                if (!(entity instanceof LivingEntity living)) {
                    set.remove(uuid);
                    OUTSIDE_EXPIRE_TICK.remove(uuid);
                    RustBridge.removeEntity(level.m_46472_(), uuid);
                    continue;
                }
                RuleSnapshot rule = resolveRule(living);
                // A despawnSeconds of 0 or less disables the timer, so such entities are untracked
                // and cleared from the bridge.
                if (rule == null || rule.despawnSeconds() <= 0) {
                    OUTSIDE_EXPIRE_TICK.remove(uuid);
                    set.remove(uuid);
                    RustBridge.removeEntity(level.m_46472_(), uuid);
                    continue;
                }
                int typeId = typeIndex(living.m_6095_());
                entitySnapshots.add(RustBridge.snapshot(
                        living,
                        typeId,
                        rule.limit(),
                        rule.xzHalf(),
                        rule.yHalf(),
                        rule.despawnSeconds()
                ));
            }
            List<UUID> toDespawn = RustBridge.processTick(
                    level.m_46472_(),
                    now,
                    players,
                    entitySnapshots
            );
            // Counts every returned UUID, including ones that no longer resolve to a living
            // entity.
            StatsTracker.addRustDespawns(toDespawn.size());
            // Each returned UUID is removed from tracking whether or not it still resolves; only
            // living entities are despawned.
            for (UUID uuid : toDespawn) {
                Entity entity = level.m_8791_(uuid);
                if (entity instanceof LivingEntity living) {
                    Lsentityclear.debug("Despawning {} via Rust decision", typeKey(living.m_6095_()));
                    living.m_146870_();
                }
                set.remove(uuid);
                OUTSIDE_EXPIRE_TICK.remove(uuid);
            }
            // Keeps only entries whose UUID is still tracked; entries left from an earlier
            // Java-path run for tracked UUIDs stay as they are.
            OUTSIDE_EXPIRE_TICK.keySet().retainAll(set);
            return;
        }
        // Reached only when the bridge is unavailable. Both counters advance once per 20-tick
        // cycle.
        StatsTracker.incrementRustTickFallback();
        StatsTracker.incrementJavaTickCycle();

        for (UUID id : new ArrayList<>(set)) {
            var entity = level.m_8791_(id);
            if (!(entity instanceof LivingEntity le)) {
                set.remove(id);
                OUTSIDE_EXPIRE_TICK.remove(id);
                continue;
            }

            RuleSnapshot rule = resolveRule(le);
            // With no usable rule the timer is cleared, but the UUID stays tracked, so a later
            // Config change picked up by resolveRule can start a timer again.
            if (rule == null || rule.despawnSeconds() <= 0) {
                OUTSIDE_EXPIRE_TICK.remove(id);
                continue;
            }

            // Any player whose box contains the entity counts here; nearness does not matter.
            boolean inAnyArea = findAnyPlayerContaining(level, le.m_20185_(), le.m_20186_(), le.m_20189_(), rule.xzHalf(), rule.yHalf()) != null;

            // A player back in range stops the timer. No entry means no timer is running.
            if (inAnyArea) OUTSIDE_EXPIRE_TICK.remove(id);
            long expire = OUTSIDE_EXPIRE_TICK.getOrDefault(id, -1L);
            // -1 marks no running timer, and a timer starts only while no player is in range.
            if (expire < 0) {
                if (!inAnyArea) {
                    // Example: despawnSeconds 30 at now 2000 gives expire 2000 + 30*20 = 2600.
                    long computedExpire = now + rule.despawnSeconds() * 20L;
                    OUTSIDE_EXPIRE_TICK.put(id, computedExpire);
                    Lsentityclear.debug("Start despawn timer for {} ({}s) at t={} -> expire t={}",
                            typeKey(le.m_6095_()), rule.despawnSeconds(), now, computedExpire);
                }
                continue;
            }

            // Rounds the remaining ticks up to whole seconds for the log. Expire 2600 at now 2000
            // gives (600 + 19) / 20 = 30, and at or past expiry it shows 0.
            long remaining = Math.max(0, (expire - now + 19) / 20);
            Lsentityclear.debug("Timer {} remain ~{}s (inside={})", typeKey(le.m_6095_()), remaining, inAnyArea);
            // This test comes after the in-range reset, so a player who returns before the expiry
            // tick cancels the despawn.
            if (now >= expire) {
                Lsentityclear.debug("Despawning {} after timer ({}s)", typeKey(le.m_6095_()), rule.despawnSeconds());
                le.m_146870_();
                StatsTracker.incrementJavaDespawns();
                trackedSet(level).remove(id);
                OUTSIDE_EXPIRE_TICK.remove(id);
            }
        }
    }

    // ===== Helpers =====

    private static RuleSnapshot resolveRule(LivingEntity entity) {
        EntityType<?> type = entity.m_6095_();
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(type);
        // An explicit per-id rule in Config.rules takes precedence over the monster filter.
        if (id != null && Config.rules.containsKey(id)) {
            Config.EntityRule r = Config.rules.get(id);
            return new RuleSnapshot(
                    r.perTypeLimit(),
                    r.xzHalf(),
                    r.yHalf(),
                    r.despawnSeconds()
            );
        }
        // Otherwise, while the filter is enabled, any MONSTER-category type gets the shared
        // enemy-filter defaults. Everything else gets null and is left alone.
        if (Config.enemyFilterEnabled && type.m_20674_() == MobCategory.MONSTER) {
            return new RuleSnapshot(
                    Config.enemyFilterPerTypeLimit,
                    Config.defaultAreaXZ,
                    Config.defaultAreaY,
                    Config.defaultDespawnSeconds
            );
        }
        return null;
    }

    /**
     * Copies the rule values read from Config at resolve time, so one decision uses one consistent
     * set of numbers.
     */
    private record RuleSnapshot(int limit, int xzHalf, int yHalf, int despawnSeconds) {}


    /**
     * Returns the closest player among those whose box contains the point, or null when none does.
     * Ties keep the first player found because the comparison is strict.
     */
    private static ServerPlayer findNearestPlayerContaining(ServerLevel level, double mx, double my, double mz, int xzHalf, int yHalf) {
        ServerPlayer best = null;
        double bestDist2 = Double.MAX_VALUE;
        for (ServerPlayer p : level.m_6907_()) {
            if (!isWithinArea(p, mx, my, mz, xzHalf, yHalf)) continue;
            double d2 = p.m_20275_(mx, my, mz); // расстояние до заданной позиции
            if (d2 < bestDist2) {
                bestDist2 = d2;
                best = p;
            }
        }
        return best;
    }

    /**
     * Returns the first match in player-list order; used where only the presence of a player
     * matters.
     */
    private static ServerPlayer findAnyPlayerContaining(ServerLevel level, double mx, double my, double mz, int xzHalf, int yHalf) {
        for (ServerPlayer p : level.m_6907_()) {
            if (isWithinArea(p, mx, my, mz, xzHalf, yHalf)) return p;
        }
        return null;
    }

    /**
     * Inclusive box test on each axis. With xzHalf 16 and a player at x=100, x=116 passes but
     * x=116.5 does not.
     */
    private static boolean isWithinArea(ServerPlayer p, double mx, double my, double mz, int xzHalf, int yHalf) {
        return Math.abs(p.m_20185_() - mx) <= xzHalf
                && Math.abs(p.m_20186_() - my) <= yHalf
                && Math.abs(p.m_20189_() - mz) <= xzHalf;
    }

    /**
     * Matches types by identity inside the anchor player's box, which has the same extent as the
     * area test.
     */
    private static int countEntitiesOfType(ServerLevel level, ServerPlayer anchor, int xzHalf, int yHalf, EntityType<?> type) {
        AABB box = aabbAround(anchor, xzHalf, yHalf);
        return level.m_6443_(LivingEntity.class, box, e -> e.m_6095_() == type).size();
    }

    private static AABB aabbAround(ServerPlayer p, int xzHalf, int yHalf) {
        return new AABB(
                p.m_20185_() - xzHalf, p.m_20186_() - yHalf, p.m_20189_() - xzHalf,
                p.m_20185_() + xzHalf, p.m_20186_() + yHalf, p.m_20189_() + xzHalf
        );
    }

    /**
     * Prefers the registry id for log output; m_147048_ is used only when the type has no registry
     * key.
     */
    private static String typeKey(EntityType<?> t) {
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(t);
        return id != null ? id.toString() : t.m_147048_();
    }

    /**
     * Registered types map to the hash of their id string, which String.hashCode makes the same on
     * every run. Unregistered types take the next sequence number. computeIfAbsent fixes each
     * type's id for the life of the process.
     */
    private static int typeIndex(EntityType<?> type) {
        return TYPE_INDEX_CACHE.computeIfAbsent(type, key -> {
            ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(key);
            if (id != null) {
                return id.toString().hashCode();
            }
            return TYPE_INDEX_SEQUENCE.incrementAndGet();
        });
    }
}

/*
 * Throttles natural spawning per chunk and per dimension by storing, for each chunk, the earliest
 * time value at which spawnForChunk may go ahead. The HEAD hook on spawnForChunk cancels the call
 * for a chunk it has not seen before, or whose stored time is still ahead. The HEAD hook on
 * spawnCategoryForChunk moves the stored time one interval forward whenever an attempt starts at
 * or after it. Both hooks share NEXT_ALLOWED, and both do nothing when the configured interval is
 * 1 or less.
 */
package org.lanrera.lsentityclear.mixin;

import com.mojang.logging.LogUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.NaturalSpawner;
import net.minecraft.world.level.chunk.LevelChunk;

import org.lanrera.lsentityclear.Config;
import org.slf4j.Logger;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(NaturalSpawner.class)
public abstract class NaturalSpawnerMixin {
    private static final Logger THROTTLE_LOG = LogUtils.getLogger();

    // Per dimension: chunk key -> earliest game time at which spawning may run again
    private static final Map<ResourceKey<Level>, Map<Long, Long>> NEXT_ALLOWED = new ConcurrentHashMap<>();

    private static Map<Long, Long> nextMap(ServerLevel level) {
        return NEXT_ALLOWED.computeIfAbsent(level.m_46472_(), k -> new ConcurrentHashMap<>());
    }

    @Inject
    (
        method = "spawnForChunk",
        at = @At("HEAD"),
        cancellable = true
    )
    private static void lsentityclear$throttleSpawn(
        ServerLevel level,
        LevelChunk chunk,
        NaturalSpawner.SpawnState state,
        boolean spawnFriendlies,
        boolean spawnMonsters,
        boolean spawnPassives,
        CallbackInfo ci
    ) {
        // Read once into a local so that one call's whole decision uses a single interval; 0 and 1
        // turn throttling off.
        final int interval = Config.spawnAttemptIntervalTicks;
        if (interval <= 1) return;

        long now = level.m_46467_();
        Map<Long, Long> next = nextMap(level);
        ChunkPos pos = chunk.m_7697_();
        long key = pos.m_45588_();

        Long nextAllowed = next.get(key);
        // A time more than one interval ahead was set at the game time of a world opened earlier in
        // this process, or under a longer interval, so the chunk counts as first seen.
        if (nextAllowed == null || nextAllowed > now + interval) {
            // First time this chunk is seen: hold it back for one full interval
            long first = now + interval;
            // With interval 400, a chunk first seen at now=1000 is stored as 1400 and this call is
            // cancelled, so calls from 1001 to 1399 take the skip branch below.
            next.put(key, first);
            if (Config.spawnDebugThrottle) {
                THROTTLE_LOG.info("[lsentityclear-throttle] init chunk {}: block until t={} (now={})", pos, first, now);
            }
            ci.cancel();
            return;
        }

        // Once now reaches the stored time, the call goes through uncancelled; this hook does not
        // move the time forward, markAttempt does.
        if (now < nextAllowed) {
            if (Config.spawnDebugThrottle) {
                THROTTLE_LOG.info("[lsentityclear-throttle] skip chunk {} until t={} (now={})", pos, nextAllowed, now);
            }
            ci.cancel();
            return;
        }

        if (Config.spawnDebugThrottle) {
            THROTTLE_LOG.info("[lsentityclear-throttle] window open chunk {} at t={} (next<=now)", pos, now);
        }
    }

    @Inject
    (
        method = "spawnCategoryForChunk",
        at = @At("HEAD")
    )
    private static void lsentityclear$markAttempt(
        MobCategory category,
        ServerLevel level,
        LevelChunk chunk,
        NaturalSpawner.SpawnPredicate predicate,
        NaturalSpawner.AfterSpawnCallback callback,
        CallbackInfo ci
    ) {
        final int interval = Config.spawnAttemptIntervalTicks;
        if (interval <= 1) return;

        long now = level.m_46467_();
        Map<Long, Long> next = nextMap(level);
        ChunkPos pos = chunk.m_7697_();
        long key = pos.m_45588_();

        // An unseen chunk defaults to 0, so its first attempt always schedules now+interval. In
        // the example, an attempt at 1400 stores 1800, and a second call at the same now sees 1400
        // < 1800 and changes nothing, so several calls in one tick schedule only once.
        long nextAllowed = next.getOrDefault(key, 0L);
        if (now >= nextAllowed) {
            // An attempt is happening now; schedule the next allowed one
            long scheduled = now + interval;
            next.put(key, scheduled);
            if (Config.spawnDebugThrottle) {
                THROTTLE_LOG.info("[lsentityclear-throttle] attempt chunk {} (cat={}) at t={}, next t={} (+{}t)", pos, category, now, scheduled, interval);
            }
        }
    }
}

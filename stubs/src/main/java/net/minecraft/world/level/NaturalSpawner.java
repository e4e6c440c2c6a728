// Stand-in for Minecraft's NaturalSpawner: one spawn pass for a chunk tries the one mob that its
// SpawnState asks for, in place of the biome's spawn list. Both methods first run the Mixin HEAD
// handlers aimed at them, as Mixin's transformer would have woven them in.
package net.minecraft.world.level;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.ModLoader;

public final class NaturalSpawner {
    private NaturalSpawner() {
    }

    public static void spawnForChunk(ServerLevel level, LevelChunk chunk, SpawnState state,
                                     boolean spawnFriendlies, boolean spawnMonsters, boolean spawnPassives) {
        if (ModLoader.injectHead(NaturalSpawner.class, "spawnForChunk", level, chunk, state, spawnFriendlies,
                spawnMonsters, spawnPassives)) {
            return;
        }
        // The three spawn flags are not read here; Minecraft uses them to choose which mob
        // categories a pass may spawn, while this takes the category of the state's type.
        spawnCategoryForChunk(state.type.m_20674_(), level, chunk, state::candidate, state::finish);
    }

    public static void spawnCategoryForChunk(MobCategory category, ServerLevel level, LevelChunk chunk,
                                             SpawnPredicate predicate, AfterSpawnCallback callback) {
        if (ModLoader.injectHead(NaturalSpawner.class, "spawnCategoryForChunk", category, level, chunk, predicate,
                callback)) {
            return;
        }
        LivingEntity mob = predicate.candidate(category, level);
        if (mob == null) {
            return;
        }
        MobSpawnEvent.PositionCheck check = new MobSpawnEvent.PositionCheck(mob, level);
        ModLoader.FORGE_BUS.post(check);
        if (check.getResult() == Event.Result.DENY) {
            callback.finish("denied at the position check");
        } else {
            callback.finish(level.m_7967_(mob) ? "spawned" : "refused on join");
        }
    }

    /** The mob that a pass tries, and what became of it. */
    public static final class SpawnState {
        private final EntityType<?> type;
        private final double x, y, z;
        private String outcome = "pass cancelled";

        public SpawnState(EntityType<?> type, double x, double y, double z) {
            this.type = type;
            this.x = x;
            this.y = y;
            this.z = z;
        }

        private LivingEntity candidate(MobCategory category, ServerLevel level) {
            if (type.m_20674_() != category) {
                return null;
            }
            LivingEntity mob = new LivingEntity(type, level);
            mob.setPos(x, y, z);
            return mob;
        }

        private void finish(String outcome) {
            this.outcome = outcome;
        }

        public String outcome() {
            return outcome;
        }
    }

    @FunctionalInterface
    public interface SpawnPredicate {
        LivingEntity candidate(MobCategory category, ServerLevel level);
    }

    @FunctionalInterface
    public interface AfterSpawnCallback {
        void finish(String outcome);
    }
}

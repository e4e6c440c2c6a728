// Stand-in for Minecraft's ServerLevel: players, entities and game ticks, posting Forge's entity
// and level tick events.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.fml.ModLoader;

public class ServerLevel extends Level {
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Map<UUID, Entity> entities = new LinkedHashMap<>();

    public ServerLevel(ResourceKey<Level> dimension) {
        super(dimension);
    }

    public List<ServerPlayer> m_6907_() {
        return players;
    }

    public Entity m_8791_(UUID uuid) {
        return entities.get(uuid);
    }

    public List<Entity> entities() {
        return new ArrayList<>(entities.values());
    }

    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity entity : entities.values()) {
            // Only the entity's position is tested, whereas Minecraft checks whether the entity's
            // bounding box intersects the box.
            if (type.isInstance(entity) && box.contains(entity.m_20185_(), entity.m_20186_(), entity.m_20189_())
                    && filter.test(type.cast(entity))) {
                found.add(type.cast(entity));
            }
        }
        return found;
    }

    /** Adds a new entity unless a listener cancels its join event. */
    public boolean m_7967_(Entity entity) {
        return add(entity, false);
    }

    /** Adds an entity saved with its chunk, as the chunk loads, unless its join is cancelled. */
    public boolean loadEntity(Entity entity) {
        return add(entity, true);
    }

    private boolean add(Entity entity, boolean loadedFromDisk) {
        if (ModLoader.FORGE_BUS.post(new EntityJoinLevelEvent(entity, this, loadedFromDisk))) {
            return false;
        }
        entities.put(entity.m_20148_(), entity);
        return true;
    }

    public void removeEntity(Entity entity) {
        if (entities.remove(entity.m_20148_()) != null) {
            ModLoader.FORGE_BUS.post(new EntityLeaveLevelEvent(entity, this));
        }
    }

    public void tick() {
        ModLoader.FORGE_BUS.post(new TickEvent.LevelTickEvent(TickEvent.Phase.START, this));
        // Only the game time advances between the two events; Minecraft's level tick also ticks
        // entities and runs natural spawning.
        gameTime++;
        ModLoader.FORGE_BUS.post(new TickEvent.LevelTickEvent(TickEvent.Phase.END, this));
    }
}

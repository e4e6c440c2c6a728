// Stand-in for Minecraft's EntityType: the known types with their registry ids and categories.
package net.minecraft.world.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public final class EntityType<T extends Entity> {
    /**
     * Holds only the six types declared below, so byId finds nothing for any other vanilla id.
     */
    private static final Map<ResourceLocation, EntityType<?>> BY_ID = new LinkedHashMap<>();
    public static final EntityType<LivingEntity> ZOMBIE = new EntityType<>("zombie", MobCategory.MONSTER);
    public static final EntityType<LivingEntity> SKELETON = new EntityType<>("skeleton", MobCategory.MONSTER);
    public static final EntityType<LivingEntity> CREEPER = new EntityType<>("creeper", MobCategory.MONSTER);
    public static final EntityType<LivingEntity> PIG = new EntityType<>("pig", MobCategory.CREATURE);
    public static final EntityType<LivingEntity> COW = new EntityType<>("cow", MobCategory.CREATURE);
    public static final EntityType<Entity> PLAYER = new EntityType<>("player", MobCategory.MISC);

    private final ResourceLocation id;
    private final MobCategory category;

    private EntityType(String path, MobCategory category) {
        this.id = new ResourceLocation(path);
        this.category = category;
        BY_ID.put(id, this);
    }

    /** The type with this id ("zombie" or "minecraft:zombie"), or null. */
    public static EntityType<?> byId(String id) {
        return BY_ID.get(new ResourceLocation(id));
    }

    public ResourceLocation getId() {
        return id;
    }

    public MobCategory m_20674_() {
        return category;
    }

    public String m_147048_() {
        return id.getPath();
    }
}

// Stand-in for Forge's ForgeRegistries: the entity type registry.
package net.minecraftforge.registries;

import net.minecraft.world.entity.EntityType;

public final class ForgeRegistries {
    public static final IForgeRegistry<EntityType<?>> ENTITY_TYPES = EntityType::getId;

    private ForgeRegistries() {
    }
}

// Stand-in for Minecraft's LivingEntity (and Mob): every mob of the stand-in host is one.
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerLevel;

public class LivingEntity extends Entity {
    public LivingEntity(EntityType<?> type, ServerLevel level) {
        super(type, level);
    }
}

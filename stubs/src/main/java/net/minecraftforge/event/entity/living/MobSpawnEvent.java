// Stand-in for Forge's MobSpawnEvent, with the position check posted before a natural spawn.
package net.minecraftforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.EntityEvent;

public class MobSpawnEvent extends EntityEvent {
    public MobSpawnEvent(LivingEntity mob, Level level) {
        super(mob, level);
    }

    @Override
    public LivingEntity getEntity() {
        return (LivingEntity) super.getEntity();
    }

    public double getX() {
        return getEntity().m_20185_();
    }

    public double getY() {
        return getEntity().m_20186_();
    }

    public double getZ() {
        return getEntity().m_20189_();
    }

    /** A DENY result stops the spawn. */
    public static class PositionCheck extends MobSpawnEvent {
        public PositionCheck(LivingEntity mob, Level level) {
            super(mob, level);
        }
    }
}

// Stand-in for Minecraft's ServerPlayer: a named player standing in a server level.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

public class ServerPlayer extends LivingEntity {
    private final GameProfile profile;

    public ServerPlayer(ServerLevel level, String name) {
        super(EntityType.PLAYER, level);
        this.profile = new GameProfile(name);
    }

    public GameProfile m_36316_() {
        return profile;
    }
}

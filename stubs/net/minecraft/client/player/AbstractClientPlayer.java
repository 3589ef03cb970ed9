// Stand-in for Minecraft's AbstractClientPlayer (host not available here): a player as the client
// sees it; its skin is the default skin for its UUID (no skins are downloaded).
package net.minecraft.client.player;

import java.util.UUID;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

public abstract class AbstractClientPlayer extends Player {
    protected AbstractClientPlayer(UUID id, String name) {
        super(id, name);
    }

    /** getSkinTextureLocation */
    public ResourceLocation m_108560_() {
        return DefaultPlayerSkin.m_118627_(m_20148_());
    }
}

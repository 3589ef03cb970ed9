// Stand-in for Minecraft's TextureManager (host not available here): one empty texture handle per
// id, created on first request; no image is loaded.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> textures = new HashMap<>();

    /** getTexture */
    public AbstractTexture m_118506_(ResourceLocation id) {
        return textures.computeIfAbsent(id, key -> new AbstractTexture());
    }
}

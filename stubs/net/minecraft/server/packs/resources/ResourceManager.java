// Stand-in for Minecraft's resource manager (host not available here): holds no textures, so
// every lookup is empty and the screens fall back to drawn shapes.
package net.minecraft.server.packs.resources;

import java.util.Optional;
import net.minecraft.resources.ResourceLocation;

public class ResourceManager {
    /** getResource */
    public Optional<Object> m_213713_(ResourceLocation id) {
        // The game finds pack assets.
        return Optional.empty();
    }
}

// Stand-in for Minecraft's registry key (host not available here): the id of a registry entry.
package net.minecraft.resources;

public record ResourceKey<T>(ResourceLocation location) {
    /** location */
    public ResourceLocation m_135782_() {
        return location;
    }
}

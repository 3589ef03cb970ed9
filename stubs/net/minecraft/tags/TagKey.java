// Stand-in for Minecraft's tag key (host not available here): the id of an item tag.
package net.minecraft.tags;

import net.minecraft.resources.ResourceLocation;

/**
 * Holds only the id; the host's key also names its registry.
 */
public record TagKey<T>(ResourceLocation f_203868_) {
    /** location */
    public ResourceLocation f_203868_() {
        return f_203868_;
    }
}

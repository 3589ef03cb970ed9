// Stand-in for Forge's registry (host not available here): ids to values and back, in
// registration order; a missing id gives the registry's default value (AIR for items).
package net.minecraftforge.registries;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class IForgeRegistry<V> {
    private final Map<ResourceLocation, V> byId = new LinkedHashMap<>();
    private final Map<V, ResourceLocation> byValue = new IdentityHashMap<>();
    private final V defaultValue;

    public IForgeRegistry(V defaultValue) {
        this.defaultValue = defaultValue;
    }

    public void register(ResourceLocation id, V value) {
        // A repeated id silently replaces the earlier value here and leaves its reverse entry
        // behind, unlike Forge's registry, which refuses a name registered twice.
        byId.put(id, value);
        byValue.put(value, id);
    }

    public V getValue(ResourceLocation id) {
        return byId.getOrDefault(id, defaultValue);
    }

    public ResourceLocation getKey(V value) {
        return byValue.get(value);
    }

    public boolean containsKey(ResourceLocation id) {
        return byId.containsKey(id);
    }

    public Collection<V> getValues() {
        return byId.values();
    }

    public Set<ResourceLocation> getKeys() {
        return byId.keySet();
    }

    public Set<Map.Entry<ResourceKey<V>, V>> getEntries() {
        Set<Map.Entry<ResourceKey<V>, V>> out = new LinkedHashSet<>();
        byId.forEach((id, v) -> out.add(new AbstractMap.SimpleImmutableEntry<>(new ResourceKey<>(id), v)));
        return out;
    }
}

// Stand-in for Forge's deferred register (host not available here): entries are created and put
// into the registry when the mod bus posts the registry event.
package net.minecraftforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.IEventBus;

public final class DeferredRegister<T> {
    private final IForgeRegistry<T> registry;
    private final String modId;
    private final Map<RegistryObject<T>, Supplier<? extends T>> entries = new LinkedHashMap<>();

    private DeferredRegister(IForgeRegistry<T> registry, String modId) {
        this.registry = registry;
        this.modId = modId;
    }

    public static <T> DeferredRegister<T> create(IForgeRegistry<T> registry, String modId) {
        return new DeferredRegister<>(registry, modId);
    }

    @SuppressWarnings("unchecked")
    public <I extends T> RegistryObject<I> register(String name, Supplier<? extends I> supplier) {
        RegistryObject<T> obj = new RegistryObject<>(new ResourceLocation(modId, name));
        entries.put(obj, supplier);
        return (RegistryObject<I>) obj;
    }

    public void register(IEventBus bus) {
        // Every post of a RegisterEvent registers all entries again, unlike Forge, which acts only
        // on the event for this register's own registry.
        bus.addListener((RegisterEvent event) -> {
            entries.forEach((obj, supplier) -> {
                T value = supplier.get();
                registry.register(obj.getId(), value);
                obj.bind(value);
            });
        });
    }
}

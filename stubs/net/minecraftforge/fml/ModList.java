// Stand-in for Forge's mod list (host not available here): the loaded mods, here this mod and
// the game itself, plus any other mod a modpack (or a test) declares installed.
package net.minecraftforge.fml;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public final class ModList {
    private static final ModList INSTANCE = new ModList();
    /**
     * Fixed starting set; Forge lists what the loader found.
     */
    private final Map<String, ModContainer> mods = new HashMap<>(Map.of(
            "minecraft", new ModContainer("Minecraft"), "forge", new ModContainer("Forge"),
            "evtano", new ModContainer("evtano")));

    public static ModList get() {
        return INSTANCE;
    }

    /** Declares another mod installed (its items are registered by whoever declares it). */
    public void markLoaded(String modId, String displayName) {
        mods.put(modId, new ModContainer(displayName));
    }

    public boolean isLoaded(String modId) {
        return mods.containsKey(modId);
    }

    public Optional<ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(mods.get(modId));
    }

    public static final class ModContainer {
        private final String displayName;

        ModContainer(String displayName) {
            this.displayName = displayName;
        }

        public ModContainer getModInfo() {
            return this;
        }

        public String getDisplayName() {
            return displayName;
        }
    }
}

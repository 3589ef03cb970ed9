package com.evtano.compat;

import com.evtano.EvtaNo;
import com.evtano.shop.ShopEntry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Quién está presente decide qué extensiones se cargan: solo se activan los
 * módulos cuyo mod está instalado.
 */
import net.minecraftforge.fml.ModList;

public final class CompatRegistry {

    /**
     * Every known module is built at class load, even if its mod is not installed. Only refresh
     * decides which ones become active.
     */
    private static final List<ModCompat> ALL = List.of(
            new CelestisynthCompat(),
            new IronsSpellsCompat(),
            new GoetyCompat(),
            new TravelopticsCompat());

    /**
     * Empty until refresh runs, so lookups before then find no module. It is replaced as a whole
     * map, never changed in place.
     */
    private static Map<String, ModCompat> active = Map.of();

    private CompatRegistry() {}

    /** Con ModList en mano ya se puede separar lo instalado de lo que no. */
    public static void refresh() {
        // Keyed by modId, so two modules with the same modId would keep only the last one.
        // Insertion order follows ALL.
        Map<String, ModCompat> resolved = new LinkedHashMap<>();
        List<String> missing = new ArrayList<>();

        for (ModCompat compat : ALL) {
            if (ModList.get().isLoaded(compat.modId())) {
                resolved.put(compat.modId(), compat);
            } else {
                missing.add(compat.modId());
            }
        }
        // Published in a single assignment, so readers see either the old set or the new set,
        // never a half-built one.
        active = resolved;
        EvtaNo.LOGGER.info("VegasCraft: compat modules active for {} (not installed: {})",
                resolved.keySet(), missing.isEmpty() ? "none" : missing);
    }

    /** El módulo de la familia de un namespace, o null si no hay ninguno. */
    public static ModCompat forNamespace(String namespace) {
        return active.get(namespace);
    }

    public static boolean supports(String namespace) {
        return active.containsKey(namespace);
    }

    /** Entradas extra de todos los módulos activos, agrupadas por modId. */
    public static Map<String, List<ShopEntry>> extraEntries() {
        // Mods that return an empty list get no key at all.
        Map<String, List<ShopEntry>> raus = new LinkedHashMap<>();
        for (ModCompat compat : active.values()) {
            try {
                List<ShopEntry> extra = compat.extraEntries();
                if (!extra.isEmpty()) raus.put(compat.modId(), extra);
            } catch (Throwable t) {
                // una familia que falla no debe llevarse por delante las demás
                EvtaNo.LOGGER.error("VegasCraft: {} could not contribute its extra shop entries",
                        compat.modId(), t);
            }
        }
        return raus;
    }

    /** Namespaces con módulo activo. */
    public static List<String> activeNamespaces() {
        // A copy, so callers cannot change the active set through it.
        return List.copyOf(active.keySet());
    }
}

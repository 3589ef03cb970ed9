package com.evtano.price;

import com.evtano.EvtaNo;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;

/**
 * Optional support for rarity tiers supplied through item tags or through
 * non-vanilla Rarity values. All access is guarded so a failure falls back to
 * vanilla pricing.
 */
public final class ExternalRarityCompat {

    /**
     * Insertion order matters: lookups take the first fragment contained in the name, so longer or
     * rarer fragments must come before shorter ones ("very_rare" before "rare", "uncommon" before
     * "common").
     */
    private static final Map<String, Double> NAME_HEURISTICS = new LinkedHashMap<>();
    private static final Map<String, TagKey<Item>> TIER_TAGS = new LinkedHashMap<>();
    private static final Map<String, Double> TIER_VALUES = Map.of(
        "junk", 0.5, "common", 1.0, "uncommon", 2.5, "rare", 6.0,
        "epic", 15.0, "legendary", 25.0, "mythic", 40.0);
    /**
     * Keyed by lowercased rarity name; filled lazily and emptied only by reset().
     */
    private static final Map<String, Double> CUSTOM_RARITY_CACHE = new HashMap<>();
    private static boolean loggedCustomRarities = false;

    static {
        // keyword fragments of rarity names mapped to a value multiplier
        NAME_HEURISTICS.put("mythic", 40.0);
        NAME_HEURISTICS.put("myth", 40.0);
        NAME_HEURISTICS.put("divine", 40.0);
        NAME_HEURISTICS.put("celestial", 35.0);
        NAME_HEURISTICS.put("ancient", 30.0);
        NAME_HEURISTICS.put("legendary", 25.0);
        NAME_HEURISTICS.put("legend", 25.0);
        NAME_HEURISTICS.put("relic", 22.0);
        NAME_HEURISTICS.put("unique", 20.0);
        NAME_HEURISTICS.put("exotic", 18.0);
        NAME_HEURISTICS.put("epic", 15.0);
        NAME_HEURISTICS.put("very_rare", 10.0);
        NAME_HEURISTICS.put("super_rare", 10.0);
        NAME_HEURISTICS.put("rare", 6.0);
        NAME_HEURISTICS.put("uncommon", 2.5);
        NAME_HEURISTICS.put("common", 1.0);
        NAME_HEURISTICS.put("basic", 1.0);
        NAME_HEURISTICS.put("junk", 0.5);
        NAME_HEURISTICS.put("trash", 0.5);

        // Tags are checked rarest first, as the name fragments above, and the first match wins.
        for (String tier : new String[] {"mythic", "legendary", "epic", "rare", "uncommon", "common", "junk"}) {
            TIER_TAGS.put(tier, ItemTags.create(EvtaNo.id("rarity/" + tier)));
        }
    }

    private ExternalRarityCompat() {}

    /**
     * Clears the per-name cache and re-arms the one-time info log, so a reload re-derives custom
     * rarity weights.
     */
    public static void reset() {
        CUSTOM_RARITY_CACHE.clear();
        loggedCustomRarities = false;
    }

    /** A tier multiplier from the mod's rarity tags, or null. */
    public static Double taggedTier(Item item) {
        try {
            for (Map.Entry<String, TagKey<Item>> entry : TIER_TAGS.entrySet()) {
                // Any failure here, such as tags not yet bound, is swallowed and the method
                // returns null.
                if (item.m_204114_().m_203656_(entry.getValue())) {
                    return TIER_VALUES.get(entry.getKey());
                }
            }
        } catch (Throwable ignored) {
            // tags unavailable, fall back to defaults
        }
        return null;
    }

    /** A multiplier for a non-vanilla Rarity, or null if it is one of the four vanilla values. */
    public static Double customRarity(Rarity rarity) {
        // The four vanilla values return null so the caller applies its configured vanilla
        // multipliers instead.
        if (rarity == Rarity.COMMON || rarity == Rarity.UNCOMMON
                || rarity == Rarity.RARE || rarity == Rarity.EPIC) {
            return null;
        }
        String key = rarityName(rarity);
        if (key == null) {
            return null;
        }
        // Matching is substring based, so "ultra_rare" hits "rare" and gets 6.0, while
        // "uncommon_plus" hits "uncommon" and gets 2.5.
        return CUSTOM_RARITY_CACHE.computeIfAbsent(key, k -> {
            for (Map.Entry<String, Double> heuristic : NAME_HEURISTICS.entrySet()) {
                if (k.contains(heuristic.getKey())) {
                    // The info line is logged once per reset, on the first name that matches a
                    // fragment.
                    if (!loggedCustomRarities) {
                        loggedCustomRarities = true;
                        EvtaNo.LOGGER.info(
                            "VegasCraft: modded item rarities detected, weighting them by name.");
                    }
                    EvtaNo.LOGGER.debug(
                        "VegasCraft: custom rarity '{}' weighted as {}x", k, heuristic.getValue());
                    return heuristic.getValue();
                }
            }
            // A name matching no fragment is weighted like "rare" and is cached the same way as a
            // match.
            return 6.0;
        });
    }

    /**
     * Returns the lowercased name(), or toString() when name() is blank or throws; null only when
     * both fail.
     */
    private static String rarityName(Rarity rarity) {
        try {
            String name = rarity.name();
            if (name != null && !name.isBlank()) {
                return name.toLowerCase(Locale.ROOT);
            }
        } catch (Throwable ignored) {
            // fall back to toString below
        }
        try {
            String s = rarity.toString();
            return s == null ? null : s.toLowerCase(Locale.ROOT);
        } catch (Throwable ignored) {
            return null;
        }
    }

    public static String describe(ResourceLocation ignored) {
        // The argument is not used; the text reflects only how many custom rarity names have been
        // cached.
        return CUSTOM_RARITY_CACHE.isEmpty() ? "vanilla" : "vanilla + " + CUSTOM_RARITY_CACHE.size() + " custom rarities";
    }
}

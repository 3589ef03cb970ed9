/*
 * Prices goety items by path and item type. Paths ending in a debug-like suffix are dropped, and
 * named reagents get a fixed normal-shop score. Everything else is scored from the item's rarity,
 * whether it is a tiered item or armour, and whether its path contains an endgame marker. Among
 * those non-reagents, endgame or EPIC items go to the night shop and the rest to the normal shop.
 */
package com.evtano.compat;

import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TieredItem;

/**
 * Goety: los reactivos tienen precio fijo; el resto se puntúa por rareza, y
 * todo lo marcado con un nombre de endgame ("apostle", "dark_cleric",
 * "necro"...) o de rareza épica va a la tienda nocturna.
 */
public final class GoetyCompat implements ModCompat {

    @Override
    public String modId() {
        return "goety";
    }

    @Override
    public String displayName() {
        return "Goety";
    }

    /**
     * Matched as substrings anywhere in the path by containsAny, so a marker need not be a whole
     * word.
     */
    private static final Set<String> ENDGAME_MARKERS = Set.of(
            "apostle", "dark_cleric", "necro", "warlock", "philosophers", "divine", "unholy",
            "malignant", "wither", "void", "eldritch");

    /** Materiales sueltos de Goety, con precio fijo en la tienda normal. */
    private static final Map<String, Double> REAGENTS = Map.ofEntries(
            Map.entry("soul_shard", 30.0),
            Map.entry("soul_gem", 90.0),
            Map.entry("dark_matter", 70.0),
            Map.entry("nether_essence", 55.0),
            Map.entry("blaze_powder_block", 60.0),
            Map.entry("wraith_cloth", 45.0),
            Map.entry("bone_needle", 20.0),
            Map.entry("arcane_gold_ingot", 65.0),
            Map.entry("arcane_gold_nugget", 8.0),
            Map.entry("focus_bag", 40.0));

    private static final Set<String> EXCLUDED_SUFFIXES = Set.of(
            "_spawn_egg", "_debug", "_test", "_placeholder");

    @Override
    public Result classify(ResourceLocation id, Item item) {
        String path = id.m_135815_();

        for (String suffix : EXCLUDED_SUFFIXES) {
            if (path.endsWith(suffix)) return null;
        }

        // The reagent lookup runs before rarity scoring, so a listed reagent keeps its fixed price
        // whatever its rarity or path markers.
        Double reagent = REAGENTS.get(path);
        if (reagent != null) return Result.shop(reagent);

        Rarity rarity = rarityOf(item);
        boolean endgame = containsAny(path, ENDGAME_MARKERS);
        boolean gear = item instanceof TieredItem
                || item instanceof ArmorItem;

        double score = baseScore(rarity, gear, endgame);

        // endgame o épico: tienda nocturna
        if (endgame || rarity == Rarity.EPIC) return Result.nightShop(score);
        return Result.shop(score);
    }

    /**
     * Multipliers stack. A RARE tiered item whose path contains necro scores 140 × 1.6 × 2.2 =
     * 492.8 and, being endgame, lands in the night shop; a plain COMMON non-gear item stays at 35.
     */
    private static double baseScore(Rarity rarity, boolean gear, boolean endgame) {
        double base = switch (rarity) {
            case EPIC -> 260.0;
            case RARE -> 140.0;
            case UNCOMMON -> 70.0;
            default -> 35.0;
        };
        if (gear) base *= 1.6;
        if (endgame) base *= 2.2;
        return base;
    }

    private static boolean containsAny(String path, Set<String> needles) {
        for (String needle : needles) {
            if (path.contains(needle)) return true;
        }
        return false;
    }

    /**
     * Any throwable while building the stack or reading its rarity falls back to COMMON, so
     * scoring gets the 35 base instead of failing the whole classification.
     */
    private static Rarity rarityOf(Item item) {
        try {
            return new ItemStack(item).m_41791_();
        } catch (Throwable t) {
            return Rarity.COMMON;
        }
    }
}

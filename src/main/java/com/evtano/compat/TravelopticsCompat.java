/*
 * Classifies traveloptics items by path substrings and item type, sending every priced item except
 * materials to the night shop. Excluded markers and spawn eggs are dropped first. Then material
 * suffixes, amulet words, and signature markers or tiered/armour items are tested in that order,
 * each returning a price fixed relative to SIGNATURE_BASE. Only items passing none of these use
 * the rarity and boss-marker score.
 */
package com.evtano.compat;

import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TieredItem;

/**
 * T.O Magic 'n Extras: materiales a la tienda normal, todo lo demás a la
 * nocturna, con precios derivados de SIGNATURE_BASE o de la rareza.
 */
public final class TravelopticsCompat implements ModCompat {

    @Override
    public String modId() {
        return "traveloptics";
    }

    @Override
    public String displayName() {
        return "T.O Magic 'n Extras";
    }

    private static final Set<String> EXCLUDED_MARKERS = Set.of(
            "lore", "credits", "debug", "test", "placeholder", "boss_screen");

    private static final Set<String> BOSS_MARKERS = Set.of(
            "boss", "relic", "ancient", "cursed", "abyssal", "celestial", "titan",
            "warden", "leviathan", "monarch");

    @Override
    public Result classify(ResourceLocation id, Item item) {
        String path = id.m_135815_();

        // Substring test, so a marker anywhere in the path excludes the item.
        if (containsAny(path, EXCLUDED_MARKERS)) return null;
        if (path.endsWith("_spawn_egg")) return null;

        Rarity rarity = rarityOf(item);
        boolean gear = item instanceof TieredItem
                || item instanceof ArmorItem;
        boolean boss = containsAny(path, BOSS_MARKERS);

        // Computed up front but returned only by the final fallback. The checks after it run in a
        // fixed order that settles overlaps. A path ending in _rod counts as a material at 2800 ×
        // 0.06 = 168 before the rod signature marker is seen. A path containing both an amulet
        // word and a signature marker gets the amulet price of 2800 × 0.35 = 980.
        double score = baseScore(rarity, gear, boss);

        // materiales: tienda normal, precio fijo
        if (isMaterial(path)) return Result.shop(SIGNATURE_BASE * MATERIAL_FRACTION);

        // amuletos: tienda nocturna, precio fijo
        if (isAmulet(path)) return Result.nightShop(SIGNATURE_BASE * AMULET_FRACTION);

        // el gear reconocible usa el precio por rareza sobre SIGNATURE_BASE
        if (isSignatureGear(path) || gear) return Result.nightShop(signatureScore(path, rarity));

        // Reached only by non-gear items matching no signature marker, so only rarity and the boss
        // factor shape the score: a RARE path containing titan scores 800 × 3 = 2400.
        return Result.nightShop(score);
    }

    /** Gear identificable por el nombre del objeto. */
    private static boolean isSignatureGear(String path) {
        // The marker test is a substring match, so axe also matches any path containing pickaxe.
        for (String marker : SIGNATURE_MARKERS) {
            if (path.contains(marker)) return true;
        }
        return false;
    }

    private static final Set<String> SIGNATURE_MARKERS = Set.of(
            "staff", "spellbook", "spell_book", "grimoire", "tome", "scepter", "sceptre",
            "wand", "rod", "focus", "sword", "blade", "scythe", "axe", "spear", "bow",
            "crossbow", "dagger", "katana", "glaive", "halberd", "hammer", "mace",
            "trident", "horn", "orb", "relic", "crown", "helm", "chestplate", "leggings",
            "boots", "shield", "gauntlet", "ring", "cloak");

    /** Puntuación de referencia del gear reconocible. */
    private static final double SIGNATURE_BASE = 2800.0;

    /** Fracción de SIGNATURE_BASE que vale un amuleto. */
    private static final double AMULET_FRACTION = 0.35;

    /** Fracción de SIGNATURE_BASE que vale un material. */
    private static final double MATERIAL_FRACTION = 0.06;

    /**
     * Scales SIGNATURE_BASE by rarity alone: EPIC gives 3150, RARE 2912, UNCOMMON 2688 and
     * anything else 2450.
     */
    private static double signatureScore(String path, Rarity rarity) {
        double boost = switch (rarity) {
            case EPIC -> 1.125;
            case RARE -> 1.04;
            case UNCOMMON -> 0.96;
            default -> 0.875;
        };
        return SIGNATURE_BASE * boost;
    }

    private static boolean isAmulet(String path) {
        return path.contains("amulet") || path.contains("talisman") || path.contains("charm")
                || path.contains("necklace") || path.contains("pendant");
    }

    /**
     * Suffix tests plus a raw_ prefix; because this check runs first, a material match wins over
     * every later check.
     */
    private static boolean isMaterial(String path) {
        return path.endsWith("_ingot") || path.endsWith("_nugget")
                || path.endsWith("_shard") || path.endsWith("_gem")
                || path.endsWith("_fragment") || path.endsWith("_essence")
                || path.endsWith("_dust") || path.endsWith("_scrap")
                || path.endsWith("_plate") || path.endsWith("_rod")
                || path.endsWith("_ore") || path.startsWith("raw_");
    }

    private static double baseScore(Rarity rarity, boolean gear, boolean boss) {
        double base = switch (rarity) {
            case EPIC -> 1500.0;
            case RARE -> 800.0;
            case UNCOMMON -> 400.0;
            default -> 220.0;
        };
        if (gear) base *= 1.8;
        if (boss) base *= 3.0;
        return base;
    }

    private static boolean containsAny(String path, Set<String> needles) {
        for (String needle : needles) {
            if (path.contains(needle)) return true;
        }
        return false;
    }

    /**
     * A throwing rarity read falls back to COMMON.
     */
    private static Rarity rarityOf(Item item) {
        try {
            return new ItemStack(item).m_41791_();
        } catch (Throwable t) {
            return Rarity.COMMON;
        }
    }
}

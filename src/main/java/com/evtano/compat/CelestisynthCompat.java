/*
 * Gives items of the celestisynth namespace a shop classification by exact lookup of their path in
 * fixed tables. A denylist is checked first. Weapon and armour prices send the item to the night
 * shop, material prices to the normal shop, and anything left over gets a flat sell-only price.
 * Only the path string decides the result; the Item argument is not read.
 */
package com.evtano.compat;

import com.evtano.shop.Availability;

import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

/**
 * Precios fijos para Celestisynth: las armas y armaduras van a la tienda
 * nocturna, los materiales a la tienda normal.
 */
public final class CelestisynthCompat implements ModCompat {

    @Override
    public String modId() {
        return "celestisynth";
    }

    @Override
    public String displayName() {
        return "Celestisynth";
    }

    /**
     * Weapon scores, looked up by whole path and returned through Result.nightShop, as are the
     * armour scores below.
     */
    private static final Map<String, Double> WEAPONS = Map.ofEntries(
            Map.entry("solaris", 3600.0),
            Map.entry("crescentia", 3400.0),
            Map.entry("keres", 3250.0),
            Map.entry("frostbound", 3100.0),
            Map.entry("poltergeist", 3000.0),
            Map.entry("rainfall_serenity", 2950.0),
            Map.entry("breezebreaker", 2800.0),
            Map.entry("aquaflora", 2700.0),
            Map.entry("eyebomination", 2550.0));

    private static final Map<String, Double> ARMOUR = Map.ofEntries(
            Map.entry("solar_crystal_helmet", 1300.0),
            Map.entry("solar_crystal_chestplate", 1850.0),
            Map.entry("solar_crystal_leggings", 1700.0),
            Map.entry("solar_crystal_boots", 1200.0),
            Map.entry("lunar_stone_helmet", 1200.0),
            Map.entry("lunar_stone_chestplate", 1750.0),
            Map.entry("lunar_stone_leggings", 1600.0),
            Map.entry("lunar_stone_boots", 1150.0));

    private static final Map<String, Double> MATERIALS = Map.ofEntries(
            Map.entry("supernal_netherite_ingot", 620.0),
            Map.entry("celestial_netherite_ingot", 520.0),
            Map.entry("celestial_core", 420.0),
            Map.entry("star_monolith", 310.0),
            Map.entry("wintereis_shard", 210.0),
            Map.entry("solar_crystal", 195.0),
            Map.entry("starstruck_scrap", 160.0),
            Map.entry("lunar_scrap", 160.0),
            Map.entry("starstruck_feather", 125.0),
            Map.entry("crimson_piece", 110.0));

    /**
     * Exact-match denylist checked before any price table, and a null from classify leaves the
     * item out entirely. Matching is on the whole path, so celestial_core_heated is caught here
     * and not by the celestial_core material price.
     */
    private static final Set<String> EXCLUDED = Set.of(
            "test", "celestial_debugger", "celestial_tier",
            "passive_notice", "scroll_notice", "shift_notice", "skill_notice",
            "starlit_fuel_amount", "lunar_stone_armor_bonus",
            "solar_crystal_armor_bonus", "celestial_core_heated",
            "star_monolith_blood", "traverser_spawn_egg", "celestial_spell_book");

    @Override
    public Result classify(ResourceLocation id, Item item) {
        String path = id.m_135815_();
        if (EXCLUDED.contains(path)) return null;

        // The three price tables share no key, so their relative order does not matter; only
        // EXCLUDED must run first.
        Double weapon = WEAPONS.get(path);
        if (weapon != null) return Result.nightShop(weapon);

        Double armour = ARMOUR.get(path);
        if (armour != null) return Result.nightShop(armour);

        // A path found in no table falls through to a fixed score of 140, sell-only but still
        // sellable, the same triple Result.sellOnly(140.0) builds.
        Double material = MATERIALS.get(path);
        if (material != null) return Result.shop(material);

        // todo lo demás solo se puede vender, a precio fijo
        return new Result(140.0, Availability.SELL_ONLY, true);
    }
}

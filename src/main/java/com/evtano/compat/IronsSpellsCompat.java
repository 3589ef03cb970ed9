/*
 * Classifies irons_spellbooks items by path. Exact exclusions and spawn eggs are dropped, and
 * spell books go to the night shop at a table price or a flat 250. Listed materials go to the
 * normal shop, and the rest is scored by rarity, with night-shop, normal-shop or sell-only
 * placement chosen from rarity and path suffixes. Scrolls are not priced here; extraEntries hands
 * them to SpellCatalog, which builds one NBT-bearing entry per spell.
 */
package com.evtano.compat;

import com.evtano.config.ShopConfig;
import com.evtano.shop.Availability;
import com.evtano.shop.ShopEntry;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;

/**
 * Iron's Spells: libros de hechizos a la tienda nocturna, materiales a la
 * normal, y los pergaminos de cada hechizo como entradas extra.
 */
public final class IronsSpellsCompat implements ModCompat {

    @Override
    public String modId() {
        return "irons_spellbooks";
    }

    @Override
    public String displayName() {
        return "Iron's Spells 'n Spellbooks";
    }

    @Override
    public List<ShopEntry> extraEntries() {
        // The base price is read from the config on each call, so a changed spellBasePrice applies
        // the next time extra entries are gathered. Any throwable from here is caught and logged
        // by CompatRegistry.extraEntries.
        return SpellCatalog.buildEntries(ShopConfig.C.spellBasePrice.get());
    }

    // -- Tiers concretos que sí viven en el namespace ----------------------

    private static final Map<String, Double> SPELL_BOOKS = Map.ofEntries(
            Map.entry("wimpy_spell_book", 40.0),
            Map.entry("copper_spell_book", 60.0),
            Map.entry("iron_spell_book", 95.0),
            Map.entry("gold_spell_book", 130.0),
            Map.entry("rotten_spell_book", 150.0),
            Map.entry("villager_spell_book", 170.0),
            Map.entry("druidic_spell_book", 200.0),
            Map.entry("ice_spell_book", 220.0),
            Map.entry("blaze_spell_book", 240.0),
            Map.entry("diamond_spell_book", 280.0),
            Map.entry("illusioner_spell_book", 320.0),
            Map.entry("evoker_spell_book", 360.0),
            Map.entry("cursed_doll_spell_book", 380.0),
            Map.entry("dragonskin_spell_book", 430.0),
            Map.entry("necronomicon_spell_book", 480.0),
            Map.entry("netherite_spell_book", 520.0),
            Map.entry("spell_book", 70.0));

    private static final Map<String, Double> MATERIALS = Map.ofEntries(
            Map.entry("arcane_essence", 25.0),
            Map.entry("arcane_ingot", 55.0),
            Map.entry("arcane_debris", 70.0),
            Map.entry("arcane_salvage", 30.0),
            Map.entry("blank_rune", 20.0),
            Map.entry("arcane_rune", 45.0),
            Map.entry("ancient_knowledge_fragment", 90.0),
            Map.entry("cinder_essence", 35.0),
            Map.entry("magic_cloth", 28.0),
            Map.entry("lightning_bottle", 40.0),
            Map.entry("frozen_bone_shard", 32.0),
            Map.entry("divine_pearl", 110.0),
            Map.entry("emerald_essence", 60.0));

    /** Items que no entran en la tienda. */
    private static final Set<String> EXCLUDED = Set.of(
            "scroll", "scroll_pouch", "archevoker_logbook_translated",
            "archevoker_logbook_untranslated", "dev_staff", "armor_pile");

    @Override
    public Result classify(ResourceLocation id, Item item) {
        String path = id.m_135815_();

        // Leaves out the bare scroll item; scroll entries reach the shop only through
        // extraEntries.
        if (EXCLUDED.contains(path)) return null;
        if (path.endsWith("_spawn_egg")) return null;

        // The exact table wins over the suffix rule below. The bare path spell_book needs its own
        // entry because it does not end with _spell_book.
        Double book = SPELL_BOOKS.get(path);
        if (book != null) return Result.nightShop(book);

        // cualquier otro libro de hechizos sin precio propio
        if (path.endsWith("_spell_book")) return Result.nightShop(250.0);

        Double material = MATERIALS.get(path);
        if (material != null) return Result.shop(material);

        // Worked cases: an EPIC item goes to the night shop at 300 or more, and a COMMON path
        // ending in _staff goes there at 45. An UNCOMMON _chestplate goes to the normal shop at 80
        // × 1.35 = 108, while a RARE item with no gear suffix becomes sell-only at 160.
        Rarity rarity = rarityOf(item);
        boolean epic = rarity == Rarity.EPIC;
        boolean gear = isGear(path);
        double score = scoreFor(rarity, path);

        // épicos y bastones a la noche; el resto del gear a la tienda normal
        if (epic || path.endsWith("_staff")) return Result.nightShop(score);
        if (gear) return Result.shop(score);
        return new Result(score, Availability.SELL_ONLY, true);
    }

    /**
     * Decided by path suffix alone, not by the Item's class.
     */
    private static boolean isGear(String path) {
        return path.endsWith("_helmet") || path.endsWith("_chestplate")
                || path.endsWith("_leggings") || path.endsWith("_boots")
                || path.endsWith("_sword") || path.endsWith("_rapier")
                || path.endsWith("_ring") || path.endsWith("_charm")
                || path.endsWith("_crossbow") || path.endsWith("_cane");
    }

    /**
     * Only chestplates and leggings get a multiplier; a RARE _leggings path scores 160 × 1.25 =
     * 200.
     */
    private static double scoreFor(Rarity rarity, String path) {
        double base = switch (rarity) {
            case EPIC -> 300.0;
            case RARE -> 160.0;
            case UNCOMMON -> 80.0;
            default -> 45.0;
        };
        // pecheras y grebas valen algo más que el resto
        if (path.endsWith("_chestplate")) return base * 1.35;
        if (path.endsWith("_leggings")) return base * 1.25;
        return base;
    }

    /**
     * Falls back to COMMON, and so to a 45 base, if building the stack or reading its rarity
     * throws.
     */
    private static Rarity rarityOf(Item item) {
        try {
            return new ItemStack(item).m_41791_();
        } catch (Throwable t) {
            return Rarity.COMMON;
        }
    }
}

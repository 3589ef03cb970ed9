/*
 * Builds one level-1 scroll entry for the normal shop per registered Iron's Spells spell.
 * buildEntries walks the spell registry and reads each spell's mana cost, cooldown and rarity
 * through guarded helpers. build then writes the spell into a fresh scroll stack's NBT and prices
 * it as basePrice × rarityFactor × powerFactor. Each spell has its own try block, so a failing
 * spell is logged and skipped while the rest still produce entries.
 */
package com.evtano.compat;

import com.evtano.EvtaNo;
import com.evtano.price.PriceEngine;
import com.evtano.shop.Availability;
import com.evtano.shop.ItemClassifier;
import com.evtano.shop.ShopEntry;

import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.ISpellContainer;
import io.redspace.ironsspellbooks.api.spells.SpellRarity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Los pergaminos de Iron's Spells salen del registro de hechizos, no de un
 * fichero de items, y cada uno necesita su NBT para valer algo.
 * Una entrada de nivel 1 por hechizo, en la tienda normal.
 */
final class SpellCatalog {

    private static final ResourceLocation SCROLL_ID =
            new ResourceLocation("irons_spellbooks", "scroll");

    private SpellCatalog() {}

    /**
     * Returns an empty list after a warning when the scroll item is missing from the item
     * registry, since every entry is built on that item.
     */
    static List<ShopEntry> buildEntries(double basePrice) {
        List<ShopEntry> entries = new ArrayList<>();

        Item scroll = ForgeRegistries.ITEMS.getValue(SCROLL_ID);
        if (scroll == null) {
            EvtaNo.LOGGER.warn("VegasCraft: {} not found, no spells will be sold", SCROLL_ID);
            return entries;
        }

        int regular = 0;
        // Mana y cooldown entran en el precio, así que conviene ver en el log
        // cómo se reparte el coste de mana.
        Map<String, Integer> manaHistogram = new TreeMap<>();

        for (AbstractSpell spell : SpellRegistry.REGISTRY.get().getValues()) {
            try {
                // Skips null values and the spell SpellRegistry.none() returns, so neither gets a
                // histogram count or an entry.
                if (spell == null || spell == SpellRegistry.none()) continue;

                // un hechizo que falla no debe tumbar el resto
                int manaCost = safeManaCost(spell);
                int cooldown = safeCooldown(spell);
                SpellRarity rarity = safeRarity(spell);
                // Histogram keys join rarity and bucketed mana cost, and the TreeMap keeps the
                // logged keys sorted. A mana cost of -1 from a failed read is counted under n/a.
                manaHistogram.merge(rarity + " mana=" + bucket(manaCost), 1, Integer::sum);

                ResourceLocation spellKey = SpellRegistry.REGISTRY.get().getKey(spell);
                // Without a registry key there is nothing to derive the entry id from, so the
                // spell is skipped.
                if (spellKey == null) continue;

                ShopEntry entry = build(spell, spellKey, 1, rarity, manaCost, cooldown, scroll, basePrice);
                if (entry != null) {
                    entries.add(entry);
                    regular++;
                }
            } catch (Throwable t) {
                EvtaNo.LOGGER.warn("VegasCraft: could not build a shop entry for spell {}",
                        spell == null ? "null" : spell.getSpellId(), t);
            }
        }

        EvtaNo.LOGGER.info("VegasCraft: spell mana cost distribution {}", manaHistogram);
        EvtaNo.LOGGER.info("VegasCraft: {} spell scrolls, all in the regular shop", entries.size());
        return entries;
    }

    /**
     * A null or throwing rarity read both become COMMON, which rarityFactor prices at 1.0.
     */
    private static SpellRarity safeRarity(AbstractSpell spell) {
        try {
            SpellRarity rarity = spell.getRarity(1);
            return rarity == null ? SpellRarity.COMMON : rarity;
        } catch (Throwable t) {
            return SpellRarity.COMMON;
        }
    }

    /**
     * -1 marks a failed read, here and in safeCooldown. bucket shows it as n/a, and powerFactor
     * ignores it just as it ignores zero.
     */
    private static int safeManaCost(AbstractSpell spell) {
        try {
            return spell.getManaCost(1);
        } catch (Throwable t) {
            return -1;
        }
    }

    private static int safeCooldown(AbstractSpell spell) {
        try {
            return spell.getSpellCooldown();
        } catch (Throwable t) {
            return -1;
        }
    }

    private static String bucket(int value) {
        if (value < 0) return "n/a";
        if (value == 0) return "0";
        if (value <= 20) return "1-20";
        if (value <= 60) return "21-60";
        if (value <= 150) return "61-150";
        return ">150";
    }

    private static ShopEntry build(AbstractSpell spell, ResourceLocation spellKey, int level,
                                   SpellRarity rarity, int manaCost, int cooldown,
                                   Item scroll, double basePrice) {
        ItemStack stack = new ItemStack(scroll);
        // la API escribe el hechizo en el NBT del pergamino
        ISpellContainer.createScrollContainer(spell, level, stack);
        // A null return makes buildEntries leave this spell out with no warning and no count.
        if (stack.m_41783_() == null || stack.m_41783_().m_128456_()) return null;

        // precio base por rareza, coste de mana y cooldown
        double score = basePrice
                * rarityFactor(rarity)
                * powerFactor(manaCost, cooldown);

        // The entry id keeps the spell key's namespace and puts spell/, the key's path and the
        // level into its path, so a key ns:p at level 1 gives ns:spell/p_1.
        ResourceLocation syntheticId = new ResourceLocation(spellKey.m_135827_(),
                "spell/" + spellKey.m_135815_() + "_" + level);

        // The sell price is derived from the computed buy price, not from the score; the entry
        // also carries the stack's tag and SCROLL_ID.
        long buy = PriceEngine.buyPrice(score);
        return new ShopEntry(syntheticId, scroll, buy, PriceEngine.sellPrice(buy),
                score, Availability.SHOP, ItemClassifier.Kind.OTHER,
                true, stack.m_41783_().m_6426_(), SCROLL_ID);
    }

    private static double rarityFactor(SpellRarity rarity) {
        return switch (rarity) {
            case LEGENDARY -> 9.0;
            case EPIC -> 5.0;
            case RARE -> 2.8;
            case UNCOMMON -> 1.6;
            default -> 1.0;
        };
    }

    /**
     * Each factor is capped. Mana 60 gives 1 + 60/120 = 1.5 and reaches the 2.5 cap at 180, and
     * cooldown 600 gives 1.5 and caps at 1.6 from 720. With basePrice 100, an EPIC spell with mana
     * 60 and cooldown 600 scores 100 × 5 × 1.5 × 1.5 = 1125.
     */
    private static double powerFactor(int manaCost, int cooldown) {
        double factor = 1.0;
        if (manaCost > 0) factor *= Math.min(2.5, 1.0 + manaCost / 120.0);
        if (cooldown > 0) factor *= Math.min(1.6, 1.0 + cooldown / 1200.0);
        return factor;
    }
}

package com.evtano.price;

import com.evtano.config.ShopConfig;

import java.util.Locale;
import java.util.Map;

import net.minecraft.tags.TagKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;

/**
 * Computes an item's rarity multiplier as the product of three factors:
 *   1. its rarity (optional external rarity tiers first, then the item's Rarity)
 *   2. item tags configured in the tag multiplier map
 *   3. composite heuristics (stack size, durability, enchantability, food)
 *
 * When no configured tag matches, a modded item is multiplied by
 * modUnknownMultiplier so the shop deprioritizes unrated content.
 */
public final class RarityAnalyzer {

    private final Map<String, Double> tagMultipliers;
    private final boolean useExternal;

    /**
     * Config is read once here, so a config change takes effect only for a newly created analyzer.
     */
    public RarityAnalyzer() {
        this.tagMultipliers = ShopConfig.C.tagMultiplierMap();
        this.useExternal = ShopConfig.C.useExternalRarityMods.get();
    }

    public record Analysis(double score, boolean explicitRarity, boolean knownTag) {
        /** True when we have rated this item deliberately rather than guessing. */
        public boolean hasHardSignal() {
            return explicitRarity || knownTag;
        }
    }

    public Analysis analyze(Item item) {
        RarityOutcome rarity = rarityFactor(item);
        TagOutcome tags = tagFactor(item);
        double score = rarity.factor() * tags.factor() * heuristicFactor(item);
        // The floor of 0.001 keeps a zero or negative product from producing a free or negative
        // price.
        return new Analysis(Math.max(0.001, score), rarity.explicit(), tags.matched());
    }

    public double score(Item item) {
        return analyze(item).score();
    }

    private record RarityOutcome(double factor, boolean explicit) {}

    private record TagOutcome(double factor, boolean matched) {}

    /**
     * Order is external tag tier, then the item's Rarity mapped through custom names, then vanilla
     * config values.
     */
    private RarityOutcome rarityFactor(Item item) {
        if (useExternal) {
            Double tagged = ExternalRarityCompat.taggedTier(item);
            if (tagged != null) {
                return new RarityOutcome(tagged, true);
            }
        }

        Rarity rarity;
        try {
            rarity = new ItemStack(item).m_41791_();
        } catch (Throwable t) {
            // If reading the rarity throws, the item is priced as common and treated as unrated.
            return new RarityOutcome(ShopConfig.C.rarityCommon.get(), false);
        }

        if (useExternal) {
            Double custom = ExternalRarityCompat.customRarity(rarity);
            if (custom != null) {
                return new RarityOutcome(custom, true);
            }
        }

        if (rarity == Rarity.EPIC) {
            return new RarityOutcome(ShopConfig.C.rarityEpic.get(), true);
        }
        if (rarity == Rarity.RARE) {
            return new RarityOutcome(ShopConfig.C.rarityRare.get(), true);
        }
        if (rarity == Rarity.UNCOMMON) {
            return new RarityOutcome(ShopConfig.C.rarityUncommon.get(), true);
        }
        // common rarity does not count as a deliberate rating
        return new RarityOutcome(ShopConfig.C.rarityCommon.get(), false);
    }

    private TagOutcome tagFactor(Item item) {
        double factor = 1.0;
        boolean matchedAny = false;
        try {
            for (TagKey<Item> tag : item.m_204114_().m_203616_().toList()) {
                // Keys in the multiplier map must be lowercase full tag ids; every matching tag
                // multiplies, so two tags at 2.0 give 4.0.
                Double multiplier = tagMultipliers.get(tag.f_203868_().toString().toLowerCase(Locale.ROOT));
                if (multiplier != null) {
                    factor *= multiplier;
                    matchedAny = true;
                }
            }
        } catch (Throwable t) {
            // tags unavailable, score without them
            return new TagOutcome(1.0, false);
        }

        // modded item with no configured tag, deprioritize it
        if (!matchedAny && !"minecraft".equals(namespaceOf(item))) {
            factor *= ShopConfig.C.modUnknownMultiplier.get();
        }
        return new TagOutcome(factor, matchedAny);
    }

    private double heuristicFactor(Item item) {
        // Composite value signals taken from the item's properties.
        double factor = 1.0;
        int maxStack = item.m_41459_();

        if (maxStack <= 1) {
            factor *= ShopConfig.C.stackSizeOneMultiplier.get();
        } else if (maxStack <= 16) {
            // Items that stack to between 2 and 16 get a fixed 1.4 boost.
            factor *= 1.4;
        }

        if (item.m_41465_()) {
            factor *= ShopConfig.C.damageableMultiplier.get();
            // Scales linearly with max durability; a weight of 0.001 and durability 250 give 1.25.
            factor *= 1.0 + item.m_41462_() * ShopConfig.C.durabilityWeight.get();
        }

        int enchantValue = item.m_6473_();
        if (enchantValue > 0) {
            factor *= 1.0 + enchantValue * ShopConfig.C.enchantabilityWeight.get();
        }

        if (item.m_41472_()) {
            factor *= ShopConfig.C.foodMultiplier.get();
        }

        if (item.m_41475_()) {
            factor *= ShopConfig.C.fireResistantMultiplier.get();
        }

        if (item.m_41470_()) {
            factor *= 1.5;
        }

        // commodity building blocks stack to 64 and carry nothing; mild discount
        if (item instanceof BlockItem && maxStack >= 64 && enchantValue == 0 && !item.m_41465_()) {
            factor *= 0.75;
        }
        return factor;
    }

    private static String namespaceOf(Item item) {
        try {
            return item.m_204114_().m_205785_().m_135782_().m_135827_();
        } catch (Throwable t) {
            return "minecraft";
        }
    }
}

package com.evtano.shop;

import com.evtano.config.ShopConfig;
import com.evtano.price.RarityAnalyzer;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;

/**
 * Decides which items belong in the shop at all, and whether they can be sold back.
 *
 * <p>For vanilla items the placement follows the classified kind:
 *
 * <ul>
 *   <li>Ores and resources -> {@code SHOP}.
 *   <li>Weapons -> {@code SELL_ONLY}.
 *   <li>Anything else with a hard rarity signal -> gated behind {@code modRareThreshold}.
 *   <li>Nothing identified it -> no verdict; the caller makes it sell-only.
 * </ul>
 *
 * <p>Blacklisted items (by glob, by mod, air, or creative-only blocks) are left out of the
 * catalog entirely.
 */
public final class TradeRules {

    private final List<java.util.regex.Pattern> blacklist;
    private final Set<String> blacklistedMods;
    private final boolean sellAnything;
    private final double modRareThreshold;

    public TradeRules() {
        // Globs are compiled once per TradeRules instance, so each rebuild picks up config edits.
        this.blacklist = ShopConfig.C.blacklist.get().stream()
                .map(TradeRules::globToPattern)
                .collect(Collectors.toList());
        this.blacklistedMods = ShopConfig.C.blacklistedMods.get().stream()
                .map(s -> s.toLowerCase(Locale.ROOT))
                .collect(Collectors.toCollection(HashSet::new));
        this.sellAnything = ShopConfig.C.sellAnythingNotBlacklisted.get();
        this.modRareThreshold = ShopConfig.C.modRareThreshold.get();
    }

    public boolean isBlacklisted(ResourceLocation id, Item item) {
        if (item == Items.f_41852_) return true;
        if (blacklistedMods.contains(id.m_135827_().toLowerCase(Locale.ROOT))) return true;
        String full = id.toString().toLowerCase(Locale.ROOT);
        for (java.util.regex.Pattern p : blacklist) {
            // matches() must cover the whole id, so "minecraft:*_ore" matches "minecraft:iron_ore"
            // but not "minecraft:iron_ore_block".
            if (p.matcher(full).matches()) return true;
        }
        // Creative-only / unobtainable items (blocks with negative hardness).
        if (isCreativeOnly(item)) return true;
        return false;
    }

    private static boolean isCreativeOnly(Item item) {
        if (item instanceof BlockItem bi) {
            Block block = bi.m_40614_();
            // Negative hardness is treated as creative-only, so such blocks never enter the
            // catalog.
            return block.m_155943_() < 0;
        }
        return false;
    }

    /**
     * Verdict for a vanilla item, or {@code null} when nothing was inferable.
     *
     * <p>{@code kind} arrives <em>already computed</em> by {@code ItemClassifier}; this method
     * only decides where an identified kind belongs.
     */
    public Availability resolveVanilla(ResourceLocation id, Item item, ItemClassifier.Kind kind,
                                       RarityAnalyzer.Analysis analysis) {
        // Without a known kind or a hard rarity signal there is no verdict.
        boolean inferred = kind != ItemClassifier.Kind.OTHER || analysis.hasHardSignal();
        // A null return means "no verdict". The catalog turns it into SELL_ONLY and counts it as
        // unidentified.
        if (!inferred) {
            return null;
        }
        return switch (kind) {
            // Ores and resources go on the shelf with no rarity gate.
            case ORE, RESOURCE -> Availability.SHOP;
            // Weapons are sell-only.
            case WEAPON -> Availability.SELL_ONLY;
            // The threshold is inclusive: a score equal to modRareThreshold already makes the item
            // sell-only.
            case OTHER -> analysis.score() >= modRareThreshold
                    ? Availability.SELL_ONLY : Availability.SHOP;
        };
    }

    /** Whether the item may appear in the items-on-hand sell rack at all. */
    public boolean isSellable(ResourceLocation id, Item item) {
        return sellAnything;
    }

    /**
     * Rejection reason for the items-on-hand sell rack, or {@link StackRejection#OK} when the
     * stack may be put up for sale.
     *
     * <p>Three rules, in order: an empty stack is never sellable, a damaged stack is turned away
     * unless {@code allowSellingDamagedItems} opts in, and a stack carrying any of
     * {@link #VALUE_CARRYING_TAGS} is turned away unless {@code allowSellingNbtItems} opts in.
     */
    public static StackRejection checkStackSellable(ItemStack stack) {
        // The empty-stack check comes first, so the config is never consulted for an empty stack.
        if (stack.m_41619_()) return StackRejection.EMPTY;
        if (!ShopConfig.C.allowSellingDamagedItems.get() && stack.m_41768_()) return StackRejection.DAMAGED;
        if (!ShopConfig.C.allowSellingNbtItems.get()) {
            CompoundTag tag = stack.m_41783_();
            // Only top-level keys are checked. A stack with no tag always passes.
            if (tag != null) {
                for (String key : VALUE_CARRYING_TAGS) {
                    if (tag.m_128441_(key)) return StackRejection.NBT;
                }
            }
        }
        return StackRejection.OK;
    }

    /** Outcome of {@link #checkStackSellable}. */
    public enum StackRejection { OK, EMPTY, DAMAGED, NBT }

    /** Tags that carry value of their own, gated by {@code allowSellingNbtItems}. */
    private static final String[] VALUE_CARRYING_TAGS = {
            "BlockEntityTag", "Items", "StoredEnchantments", "CustomPotionEffects",
            "Potion", "ChargedProjectiles", "Trim",
    };

    private static Pattern globToPattern(String glob) {
        StringBuilder regex = new StringBuilder();
        for (char c : glob.toLowerCase(Locale.ROOT).toCharArray()) {
            // Only '*' is special. Every other character, including '?' and '.', is quoted
            // literally, e.g. "a.b*" becomes a quoted "a", ".", "b" followed by ".*".
            if (c == '*') regex.append(".*");
            else regex.append(Pattern.quote(String.valueOf(c)));
        }
        // The glob is lowercased before compiling, and isBlacklisted lowercases the id, so
        // matching ignores case.
        return Pattern.compile(regex.toString());
    }
}

/*
 * Raises the buy price of crafted items so each is at least the cost of its cheapest ingredients
 * plus a 5% markup. apply gathers the server's crafting recipes, then runs up to three passes over
 * them, recording raised prices in a side map that later passes read as ingredient prices. Only
 * after the passes are the raised prices clamped to the global bounds and written back into the
 * entry map, with new sell prices. The biggest raises are then logged.
 */
package com.evtano.price;

import com.evtano.EvtaNo;
import com.evtano.shop.ShopEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Reprices crafted items from their recipe cost.
 *
 * This pass reads every crafting recipe the server loaded and raises the price
 * of a single-item recipe result to at least the total of its cheapest
 * ingredients plus a markup, so crafting is not cheaper than buying outright.
 *
 * It never lowers a price.
 */
public final class RecipePricing {

    /** A crafted item should be at least this markup over its cheapest ingredients. */
    private static final double CRAFT_MARKUP = 1.05;
    /** Passes that let costs propagate through recipe chains. */
    private static final int PASSES = 3;

    private RecipePricing() {}

    /** Mutates {@code entries} in place; returns how many items were repriced. */
    public static int apply(MinecraftServer server, Map<ResourceLocation, ShopEntry> entries) {
        // An empty list, whether no recipes exist or reading them failed, returns 0 and leaves
        // every entry untouched.
        List<CraftingRecipe> recipes = collectRecipes(server);
        if (recipes.isEmpty()) {
            return 0;
        }

        // Raised prices are kept here instead of in entries during the passes, so both costOf and
        // the raise check see the newest raise for any item.
        Map<ResourceLocation, Long> corrected = new HashMap<>();
        // Each pass can carry a raise one step up a recipe chain. For example, an ingot raised in
        // pass one lifts a block made from ingots in pass two, so chains deeper than three steps
        // may not fully settle.
        for (int pass = 0; pass < PASSES; pass++) {
            boolean anyChange = false;
            for (CraftingRecipe recipe : recipes) {
                ItemStack result;
                try {
                    result = recipe.m_8043_(server.m_206579_());
                } catch (Throwable t) {
                    continue;
                }
                // Only single-output recipes are priced, because a recipe yielding four items
                // would otherwise charge the whole ingredient cost to each one.
                if (result == null || result.m_41619_() || result.m_41613_() != 1) {
                    continue;
                }
                ResourceLocation resultId = ForgeRegistries.ITEMS.getKey(result.m_41720_());
                if (resultId == null) {
                    continue;
                }
                ShopEntry entry = entries.get(resultId);
                if (entry == null) {
                    continue;
                }
                long ingredientCost = costOf(recipe, entries, corrected);
                // costOf gives -1 when an ingredient has no usable price, and 0 when every slot is
                // empty; both cases are skipped.
                if (ingredientCost <= 0) {
                    continue;
                }
                // For example, ingredients totalling 40 give round(42.0) = 42, which is recorded
                // only if it beats the current price.
                long derived = Math.round(ingredientCost * CRAFT_MARKUP);
                long currentPrice = corrected.getOrDefault(resultId, entry.buyPrice());
                if (derived > currentPrice) {
                    corrected.put(resultId, derived);
                    anyChange = true;
                }
            }
            if (!anyChange) {
                break; // the cheapest cost to produce every item has stabilised
            }
        }

        int changed = 0;
        record Fix(String label, double factor) {}
        List<Fix> notable = new ArrayList<>();
        for (Map.Entry<ResourceLocation, Long> fix : corrected.entrySet()) {
            ShopEntry old = entries.get(fix.getKey());
            if (old == null) {
                continue;
            }
            // Clamping to the configured max can bring the raise back to the old price, and such
            // entries are skipped.
            long newBuy = PriceEngine.clampToBounds(fix.getValue());
            if (newBuy == old.buyPrice()) {
                continue;
            }
            // The sell price is recomputed from the new buy price, and the other entry fields are
            // carried over unchanged.
            long newSell = PriceEngine.sellPrice(newBuy);
            entries.put(fix.getKey(), new ShopEntry(old.itemId(), old.item(), newBuy, newSell,
                old.rarityScore(), old.availability(), old.kind(), old.sellable()));
            changed++;
            // Only raises of at least three times are listed, for example 10 -> 35 (x3.5). The
            // positive-price check keeps the division below from using zero.
            if (newBuy >= old.buyPrice() * 3 && old.buyPrice() > 0) {
                double factor = (double) newBuy / old.buyPrice();
                notable.add(new Fix(String.format(Locale.ROOT, "%s %d -> %d (x%.1f)",
                    fix.getKey(), old.buyPrice(), newBuy, factor), factor));
            }
        }

        EvtaNo.LOGGER.info(
            "VegasCraft: recipe pricing adjusted {} items from {} crafting recipes", changed, recipes.size());
        // Sorted by factor, largest first, and capped at 30 log lines.
        notable.sort((a, c) -> Double.compare(c.factor(), a.factor()));
        for (Fix line : notable.subList(0, Math.min(30, notable.size()))) {
            EvtaNo.LOGGER.info("  repriced {}", line.label());
        }
        return changed;
    }

    /** Total cheapest-option cost over all non-empty ingredients, -1 on an unpriced one. */
    private static long costOf(CraftingRecipe recipe, Map<ResourceLocation, ShopEntry> entries,
                               Map<ResourceLocation, Long> corrected) {
        long sum = 0;
        // Each listed ingredient is added on its own, so an item that fills three grid slots is
        // paid for three times.
        for (Ingredient ingredient : recipe.m_7527_()) {
            if (ingredient.m_43947_()) {
                continue; // an empty slot contributes no cost
            }
            ItemStack[] options;
            try {
                options = ingredient.m_43908_();
            } catch (Throwable t) {
                return -1;
            }
            // An ingredient with no item options adds nothing, rather than marking the recipe
            // unpriced.
            if (options.length == 0) {
                continue;
            }
            long cheapest = Long.MAX_VALUE;
            for (ItemStack option : options) {
                ResourceLocation id = ForgeRegistries.ITEMS.getKey(option.m_41720_());
                if (id == null) {
                    continue;
                }
                ShopEntry entry = entries.get(id);
                if (entry == null) {
                    continue;
                }
                long price = corrected.getOrDefault(id, entry.buyPrice());
                // Options priced at zero or less are ignored, so they cannot make a recipe look
                // free.
                if (price > 0 && price < cheapest) {
                    cheapest = price;
                }
            }
            if (cheapest == Long.MAX_VALUE) {
                return -1; // a component nobody sells, the recipe is not fully priced
            }
            sum += cheapest;
        }
        return sum;
    }

    private static List<CraftingRecipe> collectRecipes(MinecraftServer server) {
        List<CraftingRecipe> result = new ArrayList<>();
        try {
            for (Recipe<?> recipe : server.m_129894_().m_44051_()) {
                if (recipe.m_6671_() == RecipeType.f_44107_ && recipe instanceof CraftingRecipe crafting
                        && !crafting.m_5598_()) {
                    result.add(crafting);
                }
            }
        } catch (Throwable t) {
            // The catch is outside the loop, so recipes collected before a failure are still
            // returned.
            EvtaNo.LOGGER.warn("VegasCraft: could not read recipes, skipping recipe based pricing", t);
        }
        return result;
    }
}

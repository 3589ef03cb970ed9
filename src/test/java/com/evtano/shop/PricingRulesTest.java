/*
 * Checks on the pricing helpers: price bounds and margins, rarity scores, recipe pricing, sell
 * value for worn or enchanted items, trade windows, the rate limiter and night-shop prices. The
 * tests call the helpers directly, against the live ShopConfig.C values and the item registry.
 * Every test that changes a config value puts the old value back in a finally block, so later
 * tests see the values they expect.
 */
package com.evtano.shop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evtano.GameTest;
import com.evtano.config.ShopConfig;
import com.evtano.economy.RateLimiter;
import com.evtano.economy.TradeLimits;
import com.evtano.economy.TradeLimits.Kind;
import com.evtano.price.PriceEngine;
import com.evtano.price.RarityAnalyzer;
import com.evtano.price.RecipePricing;
import com.evtano.price.SellPricing;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;

/** The pricing and limiting rules the trades rest on. */
class PricingRulesTest extends GameTest {

    /**
     * Every id built here is in the "minecraft" namespace, and item() looks it up in the Forge
     * item registry.
     */
    static ResourceLocation id(String path) {
        return new ResourceLocation("minecraft", path);
    }

    static Item item(String path) {
        return ForgeRegistries.ITEMS.getValue(id(path));
    }

    @Test
    void priceEngineKeepsBoundsAndSellsBelowBuy() {
        // A huge base value is held at maxPrice and a tiny one is raised to minPrice, both rounded
        // to whole units.
        assertEquals(Math.round(ShopConfig.C.maxPrice.get()), PriceEngine.buyPrice(1e12));
        assertEquals(Math.round(ShopConfig.C.minPrice.get()), PriceEngine.buyPrice(1e-6));
        // The sell price is 100 times sellMargin, floored, so a fraction never rounds up.
        assertEquals((long) Math.floor(100 * ShopConfig.C.sellMargin.get()), PriceEngine.sellPrice(100));
        assertEquals(0, PriceEngine.sellPrice(1)); // never as much as the buy price
        // A sell price of 500 against a buy price of 100 is cut to 99, one below the buy price.
        assertEquals(99, PriceEngine.clampSellAgainstBuy(500, 100));
        assertEquals(7, PriceEngine.clampSellAgainstBuy(7, 0)); // nothing to clamp against

        // The discount is saved and set to 0.1 only for the one assertion, and the finally block
        // restores it.
        double discount = ShopConfig.C.nightShopDiscount.get();
        ShopConfig.C.nightShopDiscount.set(0.1);
        try {
            assertEquals(56, PriceEngine.nightShopPrice(100, 55)); // never down to the sell price
        } finally {
            ShopConfig.C.nightShopDiscount.set(discount);
        }
    }

    @Test
    void rarityAnalyzerMultipliesItsSignals() {
        RarityAnalyzer analyzer = new RarityAnalyzer();
        Map<String, Double> tags = ShopConfig.C.tagMultiplierMap();

        // Gold matches two tags, and its score is the product of both tag multipliers. That shows
        // the signals multiply rather than add.
        RarityAnalyzer.Analysis gold = analyzer.analyze(item("gold_ingot"));
        assertEquals(tags.get("forge:ingots") * tags.get("forge:ingots/gold"), gold.score(), 1e-9);
        assertTrue(gold.hasHardSignal());

        RarityAnalyzer.Analysis apple = analyzer.analyze(item("apple"));
        // An apple carries only the food signal, so its score is exactly foodMultiplier.
        assertEquals(ShopConfig.C.foodMultiplier.get(), apple.score(), 1e-9);
        assertFalse(apple.hasHardSignal()); // common rarity is no rating

        RarityAnalyzer.Analysis epic = analyzer.analyze(item("enchanted_golden_apple"));
        // The enchanted golden apple combines the epic rarity and food factors, and that counts as
        // a hard signal.
        assertEquals(ShopConfig.C.rarityEpic.get() * ShopConfig.C.foodMultiplier.get(), epic.score(), 1e-9);
        assertTrue(epic.hasHardSignal());

        // This item is bound to a new namespace and has no tags, so only modUnknownMultiplier
        // applies to its score.
        Item unknown = new Item(new Item.Properties());
        unknown.bind(new ResourceLocation("testmod", "gizmo"), Set.of());
        assertEquals(ShopConfig.C.modUnknownMultiplier.get(), analyzer.score(unknown), 1e-9);
    }

    /**
     * Each test entry gets its sell price from PriceEngine.sellPrice(buy), the same rule the
     * checks below expect after a change.
     */
    static ShopEntry entry(String path, long buy) {
        return new ShopEntry(id(path), item(path), buy, PriceEngine.sellPrice(buy), 1.0,
                Availability.SHOP, ItemClassifier.Kind.OTHER, true);
    }

    @Test
    void recipePricingRaisesCraftedItemsButNeverLowers() {
        Map<ResourceLocation, ShopEntry> entries = new HashMap<>();
        for (ShopEntry e : new ShopEntry[] {entry("iron_ingot", 10), entry("stick", 10), entry("iron_sword", 5),
                entry("iron_chestplate", 1000), entry("diamond_pickaxe", 7)}) {
            entries.put(e.itemId(), e);
        }
        // Only one of the five entries changes: the sword, whose recipe costs more than its listed
        // price of 5.
        assertEquals(1, RecipePricing.apply(server, entries));
        // two ingots and a stick at 10 each, plus 5 %
        assertEquals(32, entries.get(id("iron_sword")).buyPrice());
        // Raising the buy price also recomputes the sell price from the new buy price.
        assertEquals(PriceEngine.sellPrice(32), entries.get(id("iron_sword")).sellPrice());
        assertEquals(1000, entries.get(id("iron_chestplate")).buyPrice()); // 84 by recipe: kept
        assertEquals(7, entries.get(id("diamond_pickaxe")).buyPrice()); // diamonds unpriced: kept
    }

    @Test
    void sellPricingScalesByDurabilityAndAddsEnchantments() {
        // An undamaged item keeps the full base price of 100.
        assertEquals(100, SellPricing.unitPrice(100, new ItemStack(item("iron_ingot"))));
        ItemStack sword = new ItemStack(item("iron_sword"));
        // Damage of a quarter of m_41776_() plus one turns the base price of 100 into 74.
        sword.setDamage(sword.m_41776_() / 4 + 1);
        assertEquals(74, SellPricing.unitPrice(100, sword)); // rounded down

        sword.setDamage(sword.m_41776_() * 2); // past broken: nothing for the metal
        ListTag enchantments = new ListTag();
        // The two enchantment compounds are empty, yet each counts once, so the result is twice
        // enchantmentSellBonus, with no value left from the metal.
        enchantments.add(new CompoundTag());
        enchantments.add(new CompoundTag());
        sword.m_41784_().m_128365_("Enchantments", enchantments);
        assertEquals(2L * ShopConfig.C.enchantmentSellBonus.get(), SellPricing.unitPrice(100, sword));
    }

    @Test
    void tradeLimitsGrantWhatIsLeftPerDirectionAndSurviveSaving() {
        TradeLimits limits = new TradeLimits();
        UUID p = UUID.randomUUID();
        ResourceLocation iron = id("iron_ingot");
        // buyCap is buyLimitStacks times 64. The first consume asks for 28 less than that and gets
        // all of it.
        int buyCap = ShopConfig.C.buyLimitStacks.get() * 64;
        assertEquals(buyCap - 28, limits.consume(Kind.BUY, p, iron, 64, buyCap - 28));
        // The second request for 64 finds only 28 left, so it gets 28 and the buy window is then
        // at 0.
        assertEquals(28, limits.consume(Kind.BUY, p, iron, 64, 64)); // only the rest
        assertEquals(0, limits.remaining(Kind.BUY, p, iron, 64));
        // The sell window of the same item is untouched by buying and still shows its full cap.
        assertEquals(ShopConfig.C.sellLimitStacks.get() * 64, limits.remaining(Kind.SELL, p, iron, 64));
        assertEquals(ShopConfig.C.buyLimitStacks.get(), limits.remaining(Kind.BUY, p, id("stick"), 0));

        CompoundTag saved = new CompoundTag();
        limits.save(saved);
        TradeLimits loaded = new TradeLimits();
        // After saving and loading into a new instance, the spent buy window still shows 0 left.
        loaded.load(saved);
        assertEquals(0, loaded.remaining(Kind.BUY, p, iron, 64));

        // a window that ran out while the server was down is gone after loading
        saved.m_128437_("Buy", 10).m_128728_(0).m_128437_("Items", 10).m_128728_(0).m_128356_("Expires", 1L);
        loaded.load(saved);
        // Loading that tag again returns the full buyCap, so windows whose Expires has passed are
        // dropped during load.
        assertEquals(buyCap, loaded.remaining(Kind.BUY, p, iron, 64));
    }

    @Test
    void rateLimiterEnforcesCooldownAndPerMinuteCap() {
        int cooldown = ShopConfig.C.transactionCooldownMillis.get();
        int perMinute = ShopConfig.C.maxTransactionsPerMinute.get();
        try {
            // A cooldown of 0 tests the per-minute cap alone: the third call within the minute is
            // refused. forget() clears the player's history, so the next call passes.
            ShopConfig.C.transactionCooldownMillis.set(0);
            ShopConfig.C.maxTransactionsPerMinute.set(2);
            UUID p = UUID.randomUUID();
            assertTrue(RateLimiter.tryConsume(p));
            assertTrue(RateLimiter.tryConsume(p));
            assertFalse(RateLimiter.tryConsume(p));
            RateLimiter.forget(p);
            assertTrue(RateLimiter.tryConsume(p));

            // A fresh UUID starts with no history, so its first call passes, and the 10-second
            // cooldown refuses the second.
            ShopConfig.C.transactionCooldownMillis.set(10_000);
            UUID q = UUID.randomUUID();
            assertTrue(RateLimiter.tryConsume(q));
            assertFalse(RateLimiter.tryConsume(q));
        } finally {
            ShopConfig.C.transactionCooldownMillis.set(cooldown);
            ShopConfig.C.maxTransactionsPerMinute.set(perMinute);
        }
    }

    @Test
    void nightShopPricingIsStablePerItemAndInRange() {
        Set<Long> prices = new HashSet<>();
        for (ResourceLocation id : ShopCatalog.get().allEntries().keySet()) {
            long price = NightShopPricing.priceFor(id);
            long sell = NightShopPricing.sellFor(id);
            // Every catalogue entry has to fall within both the buy bounds and the sell bounds.
            assertTrue(price >= NightShopPricing.FLOOR && price <= NightShopPricing.CEILING, id + " " + price);
            assertTrue(sell >= NightShopPricing.SELL_FLOOR && sell <= NightShopPricing.SELL_CEILING, id + " " + sell);
            // A new ResourceLocation equal to the id gives the same price, so the price depends on
            // the id's value and not on the object.
            assertEquals(price, NightShopPricing.priceFor(new ResourceLocation(id.toString())));
            prices.add(price);
        }
        // More distinct prices than half the catalogue size must appear.
        assertTrue(prices.size() > ShopCatalog.get().size() / 2, "prices spread over the range: " + prices);
    }
}

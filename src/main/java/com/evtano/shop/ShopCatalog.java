package com.evtano.shop;

import com.evtano.EvtaNo;
import com.evtano.compat.CompatRegistry;
import com.evtano.compat.ModCompat;
import com.evtano.config.ShopConfig;
import com.evtano.economy.ShopSavedData;
import com.evtano.price.PriceEngine;
import com.evtano.price.RarityAnalyzer;
import com.evtano.price.RecipePricing;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.Item;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The built catalog: every sellable/buyable item on the server, grouped by namespace into
 * browsable categories and backed by an O(1) id lookup.
 *
 * <p>The instance is immutable and replaced wholesale on rebuild, so readers obtain it with a
 * volatile read and iterate without locking. A catalog that has not been built yet is an empty
 * catalog - every feature degrades to "nothing to trade" instead of exploding.
 */
public final class ShopCatalog {

    private static final String VANILLA = "minecraft";

    /**
     * Starts as the empty catalog so get() never returns null, even before the first rebuild.
     */
    private static volatile ShopCatalog current = empty();

    private final Map<ResourceLocation, ShopEntry> byId;
    private final List<ShopCategory> categories;
    private final List<ShopEntry> nightShopCandidates;
    private final long builtAt;

    private ShopCatalog(Map<ResourceLocation, ShopEntry> byId, List<ShopCategory> categories,
            List<ShopEntry> nightShopCandidates) {
        // The copies make the instance immutable, so concurrent readers need no locking.
        // Map.copyOf and List.copyOf reject null keys and elements.
        this.byId = Map.copyOf(byId);
        this.categories = List.copyOf(categories);
        this.nightShopCandidates = List.copyOf(nightShopCandidates);
        // Wall-clock time, not the nanoTime used for measuring scan duration, so the value can be
        // compared across restarts.
        this.builtAt = System.currentTimeMillis();
    }

    public static ShopCatalog get() {
        return current;
    }

    private static ShopCatalog empty() {
        return new ShopCatalog(Map.of(), List.of(), List.of());
    }

    /**
     * Scan the item registry and build a fresh catalog, which then becomes the current one.
     */
    public static ShopCatalog rebuild(MinecraftServer server) {
        long start = System.nanoTime();
        var saved = ShopSavedData.get(server);
        CompatRegistry.refresh();
        TradeRules rules = new TradeRules();
        RarityAnalyzer analyzer = new RarityAnalyzer();

        Map<ResourceLocation, ShopEntry> byId = new HashMap<>();
        Map<String, List<ShopEntry>> perMod = new HashMap<>();
        List<ShopEntry> nightCandidates = new ArrayList<>();
        // A TreeMap so the per-namespace breakdown is logged in sorted key order.
        Map<String, ScanStats> stats = new TreeMap<>();

        // Read once per rebuild, so a config change takes effect on the next rebuild.
        double nightMin = ShopConfig.C.nightShopMinScore.get();

        for (var registryEntry : ForgeRegistries.ITEMS.getEntries()) {
            ResourceLocation id = registryEntry.getKey().m_135782_();
            Item item = registryEntry.getValue();
            ScanStats stat = stats.computeIfAbsent(id.m_135827_(), k -> new ScanStats());
            stat.total++;

            // Blacklisted and locked items are skipped before any analysis, so they never get an
            // entry or a price.
            if (rules.isBlacklisted(id, item)) {
                stat.blacklisted++;
                continue;
            }
            if (saved.isLocked(id)) {
                stat.locked++;
                continue;
            }

            // Vanilla items are analysed and classified here; every other namespace gets its
            // verdict from the compat module registered for it, if any.
            ItemClassifier.Kind kind = ItemClassifier.Kind.OTHER;
            Availability availability;
            double score;
            boolean sellable;

            if (VANILLA.equals(id.m_135827_())) {
                // Stays null when analysis throws. The null then means "no verdict" below and
                // sends the item to fallback pricing.
                RarityAnalyzer.Analysis analysis = null;
                try {
                    analysis = analyzer.analyze(item);
                    kind = ItemClassifier.classify(id, item);
                } catch (Throwable t) {
                    // One broken item is not allowed to derail a catalog scan.
                    EvtaNo.LOGGER.debug("VegasCraft: could not analyse {}; it becomes sell-only", id, t);
                    stat.threw++;
                }
                // Without an analysis there is no verdict.
                availability = (analysis == null)
                        ? null
                        : rules.resolveVanilla(id, item, kind, analysis);
                // The analyzer runs a second time here after a failure. fallbackScore swallows a
                // repeat failure and returns the ordinary score.
                score = (analysis == null) ? fallbackScore(analyzer, item, id) : analysis.score();
                sellable = true;
            } else {
                var compat = CompatRegistry.forNamespace(id.m_135827_());
                ModCompat.Result result = null;
                // Namespaces with no compat module are counted as unsupported and priced by the
                // analyzer alone.
                if (compat == null) {
                    stat.unsupported++;
                } else {
                    try {
                        result = compat.classify(id, item);
                        // A null verdict means the module excludes the item (ModCompat.classify).
                        if (result == null) continue;
                    } catch (Throwable t) {
                        // A third-party module must not take the scan down with it.
                        EvtaNo.LOGGER.warn("VegasCraft: compat module {} failed on {}; it becomes sell-only",
                                compat.modId(), id, t);
                        stat.threw++;
                    }
                }
                // Without a module result the score comes from the analyzer. With one, the
                // module's score is used as given.
                score = (result == null) ? fallbackScore(analyzer, item, id) : result.priceScore();
                availability = (result == null) ? null : result.availability();
                // Without a module verdict the item stays sellable.
                sellable = (result == null) || result.sellable();
            }

            // FORCE LIST overrides the verdict and makes the item sellable as well.
            if (saved.isForceListed(id)) {
                // Forced listing applies even over a SELL_ONLY or NIGHT_ONLY verdict and is
                // checked before the null fallback, so a forced item is never counted as
                // unidentified.
                availability = Availability.SHOP;
                sellable = true;
            } else if (availability == null) {
                // No verdict at all: fall back to sell-only and count it.
                stat.unidentified++;
                stat.sellFallback++;
                availability = Availability.SELL_ONLY;
                sellable = true;
            }
            // availability is non-null from here on, because both branches above assign it.
            switch (availability) {
                case SHOP -> stat.shop++;
                case NIGHT_ONLY -> stat.nightOnly++;
                case SELL_ONLY -> stat.sellOnly++;
            }

            long buyPrice = PriceEngine.buyPrice(score);
            long sellPrice = PriceEngine.sellPrice(buyPrice);
            // A sellable item must carry a positive sell price, or canSell() would reject it. 1 is
            // the floor.
            if (sellable && sellPrice <= 0) sellPrice = 1;

            // Admin price overrides are re-applied on top of fresh scans.
            ShopSavedData.PriceOverride override = saved.getOverride(id);
            if (override != null) {
                if (override.hasBuy()) buyPrice = override.buy();
                if (override.hasSell()) sellPrice = override.sell();
                // Clamped after both override values are applied, so an admin sell price cannot
                // slip past the rule PriceEngine enforces against the buy price.
                sellPrice = PriceEngine.clampSellAgainstBuy(sellPrice, buyPrice);
            }

            ShopEntry entry = new ShopEntry(id, item, buyPrice, sellPrice, score, availability, kind, sellable);
            byId.put(id, entry);

        }

        // Extra entries contributed by compat modules bypass the rule pipeline and join the
        // id index directly.
        for (var modExtras : CompatRegistry.extraEntries().entrySet()) {
            for (ShopEntry extra : modExtras.getValue()) {
                // Extras overwrite any scanned entry with the same id. They only raise the total
                // count, never the shop, nightOnly or sellOnly tallies.
                byId.put(extra.itemId(), extra);
                stats.computeIfAbsent(modExtras.getKey(), k -> new ScanStats()).total++;
            }
        }

        // Derive prices from recipes before anything reads buy prices.
        RecipePricing.apply(server, byId);

        // Price the night-only mod items.
        priceNightShopExclusives(byId);

        // Re-apply price overrides once more so admins keep winning after recipe/exclusive
        // pricing has had its pass.
        reapplyOverrides(byId, saved);

        // Group buyable entries and night-only mod entries by namespace for browsing.
        for (ShopEntry entry : byId.values()) {
            // Only entries with a positive buy price are browsable. Vanilla night-only items are
            // never listed or pooled, and mod night-only items need a positive buy price after
            // night pricing.
            if (entry.canBuy()) {
                perMod.computeIfAbsent(entry.itemId().m_135827_(), k -> new ArrayList<>()).add(entry);
            } else if (entry.isNightOnly()
                    && entry.buyPrice() > 0 && !VANILLA.equals(entry.itemId().m_135827_())) {
                // Only mod items are night shop candidates.
                perMod.computeIfAbsent(entry.itemId().m_135827_(), k -> new ArrayList<>()).add(entry);
                if (entry.rarityScore() >= nightMin) nightCandidates.add(entry);
            }
        }

        List<ShopCategory> categories = new ArrayList<>();
        perMod.entrySet().stream()
                .sorted(ShopCatalog::compareNamespaces)
                .forEach(e -> {
                    List<ShopEntry> entries = new ArrayList<>(e.getValue());
                    // Booleans order false first, so regular entries come before night-only ones.
                    // Within each group the cheapest comes first, with the item path breaking
                    // ties.
                    entries.sort(Comparator.comparing(ShopEntry::isNightOnly)
                            .thenComparingLong(ShopEntry::buyPrice)
                            .thenComparing(x -> x.itemId().m_135815_()));
                    categories.add(new ShopCategory(e.getKey(), displayNameOf(e.getKey()), entries));
                });

        // Sorted by full id string so the night pool has a stable order across rebuilds.
        nightCandidates.sort(Comparator.comparing(x -> x.itemId().toString()));

        ShopCatalog catalog = new ShopCatalog(byId, categories, nightCandidates);
        // Published only after the catalog is fully built. The volatile write makes readers see
        // either the old catalog or the complete new one.
        current = catalog;
        // Per-namespace breakdown of where the items went.
        logScanBreakdown(stats);
        int buyable = 0;
        // Night-only entries count as buyable here regardless of price, so this figure can differ
        // from the browsable entry count.
        for (ShopEntry e : byId.values()) if (e.canBuy() || e.isNightOnly()) buyable++;
        EvtaNo.LOGGER.info(
                "VegasCraft: scanned {} items into {} mod categories - {} of them buyable, {} sell-only ({} night shop offers pool) in {} ms",
                byId.size(), categories.size(), buyable, byId.size() - buyable,
                nightCandidates.size(), (System.nanoTime() - start) / 1_000_000);
        return catalog;
    }

    /**
     * Replaces the prices of night-only mod entries with the ones from {@link NightShopPricing},
     * keeping the sell price clamped against the new buy price.
     */
    private static void priceNightShopExclusives(Map<ResourceLocation, ShopEntry> byId) {
        // lowest starts at Long.MAX_VALUE and is only logged when at least one entry was priced,
        // so the sentinel never reaches the log.
        int lifted = 0;
        long lowest = Long.MAX_VALUE, highest = 0L;
        for (var e : byId.entrySet()) {
            ShopEntry entry = e.getValue();
            // Vanilla night-only entries keep their scanned prices. Only mod entries are repriced.
            if (!entry.isNightOnly() || VANILLA.equals(entry.itemId().m_135827_())) continue;
            long buy = NightShopPricing.priceFor(entry.itemId());
            long sell = PriceEngine.clampSellAgainstBuy(
                    NightShopPricing.sellFor(entry.itemId()), buy);
            // setValue replaces the value without a structural change, so it is allowed during
            // entrySet iteration.
            e.setValue(new ShopEntry(entry.itemId(), entry.item(), buy, sell,
                    entry.rarityScore(), entry.availability(), entry.kind(), entry.sellable()));
            lifted++;
            lowest = Math.min(lowest, buy);
            highest = Math.max(highest, buy);
        }
        if (lifted > 0) {
            EvtaNo.LOGGER.info("VegasCraft: {} night shop exclusives priced between {} and {} coins "
                            + "(target {} +/- {})",
                    lifted, lowest, highest,
                    NightShopPricing.TARGET,
                    NightShopPricing.SPREAD);
        }
    }

    private static void reapplyOverrides(Map<ResourceLocation, ShopEntry> byId, ShopSavedData saved) {
        for (var e : saved.allOverrides().entrySet()) {
            // Overrides for ids absent from this catalog, such as blacklisted or locked items, are
            // ignored rather than creating entries.
            ShopEntry entry = byId.get(e.getKey());
            if (entry == null) continue;
            var o = e.getValue();
            // A missing side of an override keeps the price from the earlier passes, recipe and
            // night pricing included.
            long buy = o.hasBuy() ? o.buy() : entry.buyPrice();
            long sell = o.hasSell() ? o.sell() : entry.sellPrice();
            // The clamp runs after merging, e.g. an override that sets only sell is still checked
            // against the current buy price.
            sell = PriceEngine.clampSellAgainstBuy(sell, buy);
            byId.put(e.getKey(), new ShopEntry(entry.itemId(), entry.item(), buy, sell,
                    entry.rarityScore(), entry.availability(), entry.kind(), entry.sellable()));
        }
    }

    private static void logScanBreakdown(Map<String, ScanStats> stats) {
        EvtaNo.LOGGER.info("VegasCraft: per-namespace breakdown ({} namespaces seen)", stats.size());
        stats.forEach((ns, s) -> EvtaNo.LOGGER.info(
                "  {}: {} registered -> shop {}, nightOnly {}, sellOnly {} (of which {} by fallback) | left out: {} blacklisted, {} locked | no curated rule: {} unsupported mod, {} unidentified, {} errored",
                ns, s.total, s.shop, s.nightOnly, s.sellOnly, s.sellFallback,
                s.blacklisted, s.locked, s.unsupported, s.unidentified, s.threw));
    }

    /** Per-namespace tally of scan outcomes, so "why is my mod empty" has a direct answer. */
    private static final class ScanStats {
        int total, shop, nightOnly, sellOnly, unidentified, sellFallback, blacklisted, locked,
                notSellable, threw, unsupported;
    }

    /** Rarity score when no analysis or compat verdict is available; an ordinary score if the analyzer throws. */
    private static double fallbackScore(RarityAnalyzer analyzer, Item item, ResourceLocation id) {
        try {
            return analyzer.analyze(item).score();
        } catch (Throwable t) {
            EvtaNo.LOGGER.debug("VegasCraft: rarity analysis threw on {}; pricing it as ordinary", id, t);
            // 1.0 is the score used for items that cannot be analysed at all.
            return 1.0;
        }
    }

    // Vanilla comes first, the rest alphabetically by namespace.
    private static int compareNamespaces(Map.Entry<String, List<ShopEntry>> a,
                                         Map.Entry<String, List<ShopEntry>> b) {
        boolean av = VANILLA.equals(a.getKey());
        boolean bv = VANILLA.equals(b.getKey());
        // Example: "minecraft" sorts before "aaa". Any two other keys use plain String order,
        // which is case-sensitive.
        if (av != bv) return av ? -1 : 1;
        return a.getKey().compareTo(b.getKey());
    }

    private static String displayNameOf(String modId) {
        // When no mod container matches, vanilla shows as "Minecraft" and any other key is shown
        // raw.
        return ModList.get().getModContainerById(modId)
                .map(mc -> mc.getModInfo().getDisplayName())
                .orElseGet(() -> VANILLA.equals(modId) ? "Minecraft" : modId);
    }

    public ShopEntry entry(ResourceLocation id) {
        return byId.get(id);
    }

    public Map<ResourceLocation, ShopEntry> allEntries() {
        // The map is unmodifiable (see the constructor), so callers cannot alter the catalog
        // through it.
        return byId;
    }

    public List<ShopCategory> categories() {
        return categories;
    }

    public List<ShopEntry> nightShopCandidates() {
        return nightShopCandidates;
    }

    public long builtAt() {
        return builtAt;
    }

    public int size() {
        return byId.size();
    }
}

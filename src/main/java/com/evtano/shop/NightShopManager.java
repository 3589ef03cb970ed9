package com.evtano.shop;

import com.evtano.EvtaNo;
import com.evtano.config.ShopConfig;
import com.evtano.economy.ShopSavedData;
import com.evtano.price.PriceEngine;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

/**
 * The night shop: each rotation rolls a small selection of items from the whole catalogue,
 * weighted by rarity, with the weights normalized per mod. The roll is deterministic per
 * world and period — two shops in the same world show the same offers.
 */
public final class NightShopManager {

    /** The shop is a single page (no paging arrows). */
    public static final int PAGES = 1;

    private NightShopManager() {}

    /** Current rotation period for the given server. */
    public static long currentPeriod(MinecraftServer server) {
        String mode = ShopConfig.C.nightShopRotation.get().toUpperCase(Locale.ROOT);
        ServerLevel overworld = server.m_129783_();
        return switch (mode) {
            // A zero or negative tick setting is treated as 1, avoiding division by zero.
            case "TICKS" -> overworld.m_46467_() / Math.max(1, ShopConfig.C.nightShopRotationTicks.get());
            case "REAL_DAY" -> Instant.now().truncatedTo(ChronoUnit.DAYS)
                    .getEpochSecond() / 86400L;
            // Uses the day time, so skipping the night with a bed or time commands changes the
            // period.
            default -> overworld.m_46468_() / PrismaShopManager.DAY_LENGTH; // in-game days
        };
    }

    /** Re-rolls when the period changed. */
    public static boolean tickRotation(MinecraftServer server) {
        if (!ShopConfig.C.nightShopEnabled.get()) return false;
        ShopSavedData data = ShopSavedData.get(server);
        long period = currentPeriod(server);
        // As in the discount shop, an empty stored offer list forces a reroll on every check.
        if (period == data.getNightShopPeriod() && !data.getNightShopOffers().isEmpty()) return false;
        reroll(server, period);
        return true;
    }

    public static void forceReroll(MinecraftServer server) {
        reroll(server, currentPeriod(server));
    }

    /** Weighted draw without replacement, with the weights normalized per mod. */
    private static void reroll(MinecraftServer server, long period) {
        ShopSavedData data = ShopSavedData.get(server);
        List<ShopEntry> pool = new ArrayList<>(ShopCatalog.get().nightShopCandidates());
        if (pool.isEmpty()) {
            data.setNightShop(period, List.of());
            return;
        }
        // Seeded from the world seed -> deterministic across servers for the same world.
        long seed = server.m_129783_().m_7328_() * 31L + period * 0x9E3779B97F4A7C15L;
        Random rng = new Random(seed);
        double bias = ShopConfig.C.nightShopRarityBias.get();
        int slots = Math.min(totalSlots(), pool.size()); // Prisma tier may roll more items

        // Pre-compute weight per entry: score^rarityBias, normalized per mod.
        Map<String, Double> modSum = new HashMap<>();
        double[] score = new double[pool.size()];
        for (int i = 0; i < pool.size(); i++) {
            // The 0.0001 floor keeps zero or negative rarity scores drawable and avoids pow of a
            // negative base.
            double s = Math.pow(Math.max(0.0001, pool.get(i).rarityScore()), bias);
            score[i] = s;
            // Sums are grouped by namespace, so every mod's weights add up to 1 and a mod with
            // many items doesn't dominate the draw.
            modSum.merge(pool.get(i).itemId().m_135827_(), s, Double::sum);
        }
        double[] weight = new double[pool.size()];
        double total = 0;
        for (int i = 0; i < pool.size(); i++) {
            double sum = modSum.get(pool.get(i).itemId().m_135827_());
            // Each mod's weights sum to 1, so total starts as the number of distinct mods in the
            // pool.
            weight[i] = sum > 0 ? score[i] / sum : 0;
            total += weight[i];
        }

        Set<ResourceLocation> offers = new LinkedHashSet<>();
        boolean[] used = new boolean[pool.size()];
        Set<ResourceLocation> mods = new HashSet<>();
        // Stops early once the remaining weight is spent; floating-point drift can leave total
        // slightly above zero.
        for (int slot = 0; slot < slots && total > 0; slot++) {
            // Draw one candidate (skipping already used ones) proportionally to its weight.
            double r = rng.nextDouble() * total;
            double acc = 0;
            int pick = -1;
            for (int i = 0; i < pool.size(); i++) {
                if (used[i]) continue;
                acc += weight[i];
                // The draw walks only unused entries, matching total, which already excludes
                // picked weights.
                if (r <= acc) { pick = i; break; }
            }
            if (pick < 0) { // numeric rounding fallback
                // If rounding left r above the summed weight, the last unused entry is taken.
                for (int i = pool.size() - 1; i >= 0; i--) {
                    if (!used[i]) { pick = i; break; }
                }
            }
            if (pick < 0) break;
            used[pick] = true;
            total -= weight[pick];
            ResourceLocation id = pool.get(pick).itemId();
            // Retrying the slot never loops forever, because the pick is already marked used and
            // the pool shrinks each time.
            if (!mods.add(id)) { slot--; continue; } // (an item id appears only once, but stay safe)
            offers.add(id);
        }
        data.setNightShop(period, new ArrayList<>(offers));
        Map<String, Integer> counts = new TreeMap<>();
        for (ResourceLocation id : offers) counts.merge(id.m_135827_(), 1, Integer::sum);
        EvtaNo.LOGGER.info("VegasCraft: night shop rolled {} offers for period {} -> {}",
                offers.size(), period, counts);
    }

    /** Slots per page of the night shop. */
    public static int slotsPerPage() {
        return ShopConfig.C.nightShopSlotsPerPage.get();
    }

    /** The effective number of night-shop offers: the base page size or the Prisma cap,
     *  whichever is larger. */
    public static int totalSlots() {
        // PAGES is 1, so this is the larger of the page size and the Prisma cap.
        return Math.max(slotsPerPage() * PAGES, ShopConfig.C.prismaNightSlotMax.get());
    }

    /** Night-shop price of an entry, computed by the price engine from its buy and sell price. */
    public static long offerPrice(ShopEntry entry) {
        return PriceEngine.nightShopPrice(entry.buyPrice(), entry.sellPrice());
    }

    /** Resolves the offers against the current catalogue. */
    public static List<ShopEntry> resolveOffers(MinecraftServer server) {
        if (!ShopConfig.C.nightShopEnabled.get()) return List.of();
        ShopCatalog catalog = ShopCatalog.get();
        List<ShopEntry> result = new ArrayList<>();
        int missing = 0;
        for (ResourceLocation id : ShopSavedData.get(server).getNightShopOffers()) {
            ShopEntry e = catalog.entry(id);
            // Uses canBuyAnywhere so NIGHT_ONLY items, which the regular shop refuses, still
            // resolve here.
            if (e == null || !e.canBuyAnywhere()) {
                missing++; // item removed/changed since the roll -> drop this offer
                continue;
            }
            result.add(e);
        }
        if (missing > 0) {
            EvtaNo.LOGGER.warn("VegasCraft: {} night shop offers could not be resolved and were dropped (item removed from the catalog since the roll?)", missing);
        }
        return result;
    }

    /** Ticks until the next rotation (for display), {@code -1} in REAL_DAY mode. */
    public static long ticksUntilRotation(MinecraftServer server) {
        String mode = ShopConfig.C.nightShopRotation.get().toUpperCase(Locale.ROOT);
        ServerLevel overworld = server.m_129783_();
        return switch (mode) {
            case "TICKS" -> {
                int t = Math.max(1, ShopConfig.C.nightShopRotationTicks.get());
                // Same model as the discount shop: 1..t, a full period at an exact boundary.
                yield t - overworld.m_46467_() % t;
            }
            case "REAL_DAY" -> -1L;
            // Based on day time, so it reads wrong right after time commands until the period
            // changes.
            default -> PrismaShopManager.DAY_LENGTH - overworld.m_46468_() % PrismaShopManager.DAY_LENGTH; // in-game days
        };
    }
}

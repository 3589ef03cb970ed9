package com.evtano.shop;

import com.evtano.EvtaNo;
import com.evtano.config.ShopConfig;
import com.evtano.economy.ShopSavedData;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;

/**
 * The discount shop: a number of special offers taken from the whole catalogue,
 * rolled deterministically per period and per world, each with a discount up to
 * {@code discountMaxPercent}. {@link #discountedPrice} keeps the sale price above the
 * sell price, so no sale can ever pay out money.
 */
public final class DiscountShopManager {

    private DiscountShopManager() {}

    /** Period number for the given server. Never cached — {@code discountRotationSeconds} is
     *  read fresh from the config on every call, so a /reload is always respected. */
    public static long currentPeriod(MinecraftServer server) {
        // Config seconds times 20 ticks per second; the max keeps a zero setting from dividing by
        // zero.
        long rotation = Math.max(1L, ShopConfig.C.discountRotationSeconds.get() * 20L);
        return server.m_129783_().m_46467_() / rotation;
    }

    /** Ticks until the next offer rotation — derived from the current game time, matching the
     *  NightShopManager.ticksUntilRotation model. Read on demand, so /reload is always honoured. */
    public static long ticksUntilRotation(MinecraftServer server) {
        long rotation = Math.max(1L, ShopConfig.C.discountRotationSeconds.get() * 20L);
        // Always in 1..rotation, never 0: at an exact boundary it returns a full rotation, e.g.
        // rotation 1200 at time 2400 gives 1200.
        return rotation - (server.m_129783_().m_46467_() % rotation);
    }

    /** The effective number of discount offers: the base config value or the Prisma cap,
     *  whichever is larger. */
    public static int slots() {
        // Both values are config entries, so this is the upper bound for any tier; reroll still
        // clamps it to the pool size.
        return Math.max(ShopConfig.C.discountShopSlots.get(), ShopConfig.C.prismaDiscountSlotMax.get());
    }

    /** Re-rolls the offers when the period changed; returns true if a re-roll happened. */
    public static boolean tickRotation(MinecraftServer server) {
        if (!ShopConfig.C.discountShopEnabled.get()) return false;
        ShopSavedData data = ShopSavedData.get(server);
        long period = currentPeriod(server);
        // An empty offer map forces a reroll even inside the same period, so an empty roll is
        // retried on every tick until items exist.
        if (period == data.getDiscountPeriod() && !data.getDiscountOffers().isEmpty()) return false;
        reroll(server, period);
        return true;
    }

    /**
     * Rolls for the current period with the same seed, so without catalogue or config changes it
     * reproduces the same offers.
     */
    public static void forceReroll(MinecraftServer server) {
        reroll(server, currentPeriod(server));
    }

    private static void reroll(MinecraftServer server, long period) {
        ShopSavedData data = ShopSavedData.get(server);
        List<ShopEntry> pool = new ArrayList<>();
        for (ShopEntry e : ShopCatalog.get().allEntries().values()) {
            // Items with a zero or negative buy price are left out, since a percentage of them
            // cannot be a discount.
            if (e.canBuy() && e.buyPrice() > 0) pool.add(e);
        }
        if (pool.isEmpty()) {
            // Storing the period with an empty map still makes tickRotation retry, because it
            // treats empty offers as stale.
            data.setDiscountShop(period, Map.of());
            return;
        }
        // Sorting by id makes the pool order independent of catalogue map order, so the same seed
        // picks the same items.
        pool.sort((a, b) -> a.itemId().toString().compareTo(b.itemId().toString()));
        // Seeded from the world seed and the period, never per player — everyone sees the same sale.
        long seed = server.m_129783_().m_7328_() * 0x83L + period * 0x2545F4914F6CDD1DL;
        Random rng = new Random(seed);
        // Never more slots than distinct pool items, so the probing loop below can always find a
        // free index.
        int slots = Math.min(slots(), pool.size());
        int maxPct = ShopConfig.C.discountMaxPercent.get();
        Map<ResourceLocation, Integer> offers = new LinkedHashMap<>();
        boolean[] used = new boolean[pool.size()];
        for (int i = 0; i < slots; i++) {
            int idx = rng.nextInt(pool.size());
            int guard = 0;
            while (used[idx] && guard++ < pool.size()) idx = (idx + 1) % pool.size();
            // Only reachable when every index is used, which the slot clamp above rules out; kept
            // as a stop.
            if (used[idx]) break;
            used[idx] = true;
            // The discount is 0..maxPct inclusive, so an offer can roll 0 percent.
            offers.put(pool.get(idx).itemId(), rng.nextInt(maxPct + 1));
        }
        data.setDiscountShop(period, offers);
        EvtaNo.LOGGER.info("VegasCraft: discount shop rolled {} offers for period {} (pool {})",
                offers.size(), period, pool.size());
    }

    /** Discounted price floored at sell+1, so selling always stays more expensive than buying. */
    public static long discountedPrice(ShopEntry e, int percent) {
        long price = e.buyPrice();
        // For example buy 1000 at 30 percent gives round(700.0) = 700.
        long discounted = Math.round(price * (1.0 - percent / 100.0));
        // The floor is at least 1, so even an item that sells for 0 can never be free.
        long floor = Math.max(1L, e.sellPrice() + 1L);
        // With buy 1000, sell 900 and 30 percent the result is 901, not 700.
        return Math.max(floor, discounted);
    }

    public static List<Offer> resolveOffers(MinecraftServer server) {
        if (!ShopConfig.C.discountShopEnabled.get()) return List.of();
        ShopCatalog catalog = ShopCatalog.get();
        ShopSavedData data = ShopSavedData.get(server);
        List<Offer> offers = new ArrayList<>();
        for (var entry : data.getDiscountOffers().entrySet()) {
            ShopEntry e = catalog.entry(entry.getKey());
            // Offers whose item left the catalogue or became unbuyable are skipped, not removed
            // from the saved data.
            if (e == null || !e.canBuy()) continue;
            int bought = data.getDiscountPurchases(entry.getKey());
            offers.add(new Offer(entry.getKey(), discountedPrice(e, entry.getValue()), e.buyPrice(),
                    entry.getValue(), bought, bought >= ShopConfig.C.discountPurchaseLimit.get()));
        }
        return offers;
    }

    public record Offer(ResourceLocation itemId, long price, long regular,
                        int percent, int bought, boolean soldOut) {}
}

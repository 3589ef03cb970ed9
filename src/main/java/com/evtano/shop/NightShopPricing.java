package com.evtano.shop;

import net.minecraft.resources.ResourceLocation;

/**
 * Prices derived from a mixed hash of the item id, so the same item always gets the same
 * value, with a range wide enough to separate cheap from expensive.
 */
public final class NightShopPricing {

    /** Mid-range target price. */
    public static final long TARGET = 3_000_000L;
    /** Spread around the mid-price. */
    public static final long SPREAD = 1_000_000L;
    /** Night-shop price range, inclusive. */
    public static final long FLOOR   = 2_000_000L;
    public static final long CEILING = 4_000_000L;
    /** Sell-price range, inclusive. */
    public static final long SELL_FLOOR   = 100_000L;
    public static final long SELL_CEILING = 150_000L;

    private NightShopPricing() {}

    /**
     * Hash-based sell value in {@code [SELL_FLOOR, SELL_CEILING]}. Uses a different mix than
     * {@link #priceFor} so the two values are uncorrelated; the same item always sells for the
     * same amount across restarts and catalog rebuilds.
     */
    public static long sellFor(ResourceLocation itemId) {
        // String.hashCode is fixed by the Java spec, so the value stays the same across restarts
        // and JVMs.
        long h = itemId.toString().hashCode() * 0x2545F4914F6CDD1DL;
        // Extra mixing step.
        h ^= (h >>> 29);
        h *= 0xBF58476D1CE4E5B9L;
        h ^= (h >>> 32);
        // Map the 64-bit hash onto [SELL_FLOOR, SELL_CEILING] inclusive.
        long span = (SELL_CEILING - SELL_FLOOR) + 1L;
        // floorMod keeps the result non-negative for negative hashes; span is 50,001 values.
        return SELL_FLOOR + Math.floorMod(h, span);
    }

    public static long priceFor(ResourceLocation itemId) {
        // The int hash is sign-extended to long before mixing.
        long h = itemId.toString().hashCode();
        // Mix the hash so similar ids land on distant fractions of the range.
        h ^= (h >>> 33);
        // The shift, multiply and xor steps follow the MurmurHash3 64-bit finalizer.
        h *= 0xff51afd7ed558ccdL;
        h ^= (h >>> 33);
        h *= 0xc4ceb9fe1a85ec53L;
        h ^= (h >>> 33);
        // Map the 64-bit hash onto [FLOOR, CEILING] inclusive.
        long span = (CEILING - FLOOR) + 1L;
        // The span is 2,000,001, so every price lies in 2,000,000..4,000,000.
        return FLOOR + Math.floorMod(h, span);
    }
}

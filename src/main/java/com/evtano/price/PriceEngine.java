package com.evtano.price;

import com.evtano.config.ShopConfig;

/** Turns a rarity score into buy and sell prices and applies the global price bounds. */
public final class PriceEngine {

    private PriceEngine() {}

    public static long buyPrice(double rarityScore) {
        double base = ShopConfig.C.basePrice.get();
        // For example, base 10 and score 2.5 give 25 before bounds are applied.
        long price = Math.round(base * rarityScore);
        return clampToBounds(price);
    }

    public static long clampToBounds(long price) {
        long min = Math.round(ShopConfig.C.minPrice.get());
        long max = Math.round(ShopConfig.C.maxPrice.get());
        // If min is greater than max, every price comes out as min.
        return Math.max(min, Math.min(max, price));
    }

    /**
     * The sell price paid to the player. Always strictly lower than a positive
     * buy price.
     */
    public static long sellPrice(long buyPrice) {
        if (buyPrice <= 0) {
            return 0;
        }
        // For example, a buy of 10 with a margin of 0.6 gives 6; a margin of 1 or more is capped
        // at buy - 1, so 10 sells for 9.
        long computed = (long) Math.floor(buyPrice * ShopConfig.C.sellMargin.get());
        return Math.max(0, Math.min(computed, buyPrice - 1));
    }

    /** Keeps the sell price below a positive buy price. */
    public static long clampSellAgainstBuy(long sellPrice, long buyPrice) {
        if (buyPrice <= 0) {
            // With no positive buy price, only a non-negative floor is enforced.
            return Math.max(0, sellPrice);
        }
        return Math.max(0, Math.min(sellPrice, buyPrice - 1));
    }

    public static long nightShopPrice(long buyPrice, long sellPrice) {
        long discounted = Math.round(buyPrice * ShopConfig.C.nightShopDiscount.get());
        // The result stays at least one above the sell price and never below 1, however deep the
        // discount.
        return Math.max(Math.max(1, sellPrice + 1), discounted);
    }
}

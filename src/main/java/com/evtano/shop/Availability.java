package com.evtano.shop;

/** Where an item can be bought. */
public enum Availability {
    SHOP,        // in the regular buy shop
    NIGHT_ONLY,  // only in the rotating night-shop pool, never in the regular shop
    SELL_ONLY;   // the player cannot buy it

    /**
     * Only the regular shop counts here; NIGHT_ONLY items are excluded even though they can be
     * bought.
     */
    public boolean buyableInShop() {
        return this == SHOP;
    }

    public boolean buyableAtAll() {
        return this == SHOP || this == NIGHT_ONLY;
    }
}

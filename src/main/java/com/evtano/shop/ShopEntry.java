package com.evtano.shop;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * One row in the shop catalog: an item plus everything the economy needs to price it.
 *
 * <p>The {@link #item()} is the shared registry instance - stacks are only ever created from it
 * at purchase time, so thousands of entries cost almost nothing to keep around.
 *
 * <p>{@link #nbt()} is carried separately from {@link #item()}: an entry can represent a
 * <em>specific stack</em>, not just an id.
 */
public record ShopEntry(
        ResourceLocation itemId,
        Item item,
        long buyPrice,
        long sellPrice,
        double rarityScore,
        Availability availability,
        ItemClassifier.Kind kind,
        boolean sellable,
        /** Data baked into the stack, or {@code null} for a plain item. */
        CompoundTag nbt,
        /**
         * The item this entry is based on.
         *
         * <p>Equal to {@code itemId} for plain entries.
         */
        ResourceLocation baseItemId
) {

    /** Plain-item constructor for the far commoner case of an entry with no baked-in data. */
    public ShopEntry(ResourceLocation itemId, Item item, long buyPrice, long sellPrice,
                     double rarityScore, Availability availability, ItemClassifier.Kind kind, boolean sellable) {
        // For a plain entry, baseItemId equals itemId and nbt is null.
        this(itemId, item, buyPrice, sellPrice, rarityScore, availability, kind, sellable, null, itemId);
    }

    public boolean hasNbt() {
        // A tag that is present but fails the check counts the same as no tag, so createStack adds
        // no data for it.
        return nbt != null && !nbt.m_128456_();
    }

    /** Create one stack carrying this entry's data, at the given count. */
    public ItemStack createStack(int count) {
        ItemStack stack = new ItemStack(item, count);
        if (hasNbt()) stack.m_41751_(nbt.m_6426_());
        return stack;
    }

    /** Can be purchased from the main shop. */
    public boolean canBuy() {
        // A zero or negative buy price disables purchase whatever the availability.
        return availability.buyableInShop() && buyPrice > 0;
    }

    /**
     * Can be purchased <em>somewhere</em>, the night shop included.
     */
    public boolean canBuyAnywhere() {
        // Unlike canBuy, this also accepts availabilities bought outside the main shop, such as
        // the night shop. A positive price is still required.
        return availability.buyableAtAll() && buyPrice > 0;
    }

    public boolean isNightOnly() {
        return availability == Availability.NIGHT_ONLY;
    }

    public boolean canSell() {
        // Both conditions are required. A sellable entry priced at 0 cannot be sold.
        return sellable && sellPrice > 0;
    }
}

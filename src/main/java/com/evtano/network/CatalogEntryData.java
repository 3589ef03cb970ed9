/*
 * Describes one shop catalogue entry for the network. from copies a ShopEntry, write packs the
 * entry into a buffer, and read unpacks the same layout in the same order. Availability, the
 * sellable flag and an nbt-present flag share one byte. The can* methods combine availability or
 * the sellable flag with a price above zero.
 */
package com.evtano.network;

import com.evtano.shop.Availability;
import com.evtano.shop.ShopEntry;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

/**
 * One shop catalogue entry as sent to the client.
 */
public record CatalogEntryData(
        ResourceLocation itemId,
        long buyPrice,
        long sellPrice,
        float rarityScore,
        Availability availability,
        boolean sellable,
        /** Optional item NBT; may be null. */
        CompoundTag nbt,
        /** Only sent when nbt is set; otherwise read back as {@link #itemId}. */
        ResourceLocation baseItemId) {

    /**
     * Cached once so read can map the availability bits back to a constant without building a
     * fresh values() array for every entry.
     */
    private static final Availability[] AVAILABILITIES = Availability.values();

    public static CatalogEntryData from(ShopEntry entry) {
        return new CatalogEntryData(entry.itemId(), entry.buyPrice(), entry.sellPrice(),
                (float) entry.rarityScore(), entry.availability(), entry.sellable(),
                entry.nbt(), entry.baseItemId());
    }

    public static void write(FriendlyByteBuf buf, CatalogEntryData data) {
        buf.m_130085_(data.itemId);
        buf.m_130103_(data.buyPrice);
        buf.m_130103_(data.sellPrice);
        buf.writeFloat(data.rarityScore);
        // Flag byte layout: bits 0-1 hold the availability ordinal, bit 2 is sellable and bit 3
        // marks that baseItemId and nbt follow. For example, ordinal 1, sellable and with nbt
        // gives 1|4|8 = 13.
        buf.writeByte((data.availability.ordinal() & 0b11)
                | (data.sellable ? 0b100 : 0)
                | (data.nbt != null ? 0b1000 : 0));
        // baseItemId is sent only alongside nbt; without nbt, read falls back to itemId, so it
        // costs no bytes.
        if (data.nbt != null) {
            buf.m_130085_(data.baseItemId);
            buf.m_130079_(data.nbt);
        }
    }

    public static CatalogEntryData read(FriendlyByteBuf buf) {
        ResourceLocation itemId = buf.m_130281_();
        long buyPrice = buf.m_130258_();
        long sellPrice = buf.m_130258_();
        float rarityScore = buf.readFloat();
        byte flags = buf.readByte();
        int availOrdinal = flags & 0b11;
        // An ordinal with no matching constant falls back to SELL_ONLY instead of throwing.
        Availability availability =
                availOrdinal < AVAILABILITIES.length ? AVAILABILITIES[availOrdinal] : Availability.SELL_ONLY;
        CompoundTag nbt = null;
        // Defaults to itemId and is replaced only when bit 3 says baseItemId and nbt follow.
        ResourceLocation baseItemId = itemId;
        if ((flags & 0b1000) != 0) {
            baseItemId = buf.m_130281_();
            nbt = buf.m_130260_();
        }
        return new CatalogEntryData(itemId, buyPrice, sellPrice, rarityScore,
                availability, (flags & 0b100) != 0, nbt, baseItemId);
    }

    public boolean canBuy() {
        // Needs an availability that allows buying in the shop and a price above zero, so a zero
        // price counts as not buyable.
        return availability.buyableInShop() && buyPrice > 0;
    }

    public boolean canBuyAnywhere() {
        // Same price check as canBuy, but with the broader buyableAtAll test.
        return availability.buyableAtAll() && buyPrice > 0;
    }

    public boolean canSell() {
        return sellable && sellPrice > 0;
    }
}

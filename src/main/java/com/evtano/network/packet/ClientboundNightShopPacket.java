/*
 * Sends the night shop's rotation state to the client: the period, the ticks until the next
 * rotation, the page size and a list of offers. Each offer has its price, regular price and a sold
 * flag. encode and decode handle the fields in the same fixed order.
 */
package com.evtano.network.packet;

import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

/** The night shop's current offer set. */
public record ClientboundNightShopPacket(
        long period,
        long ticksUntilRotation,
        int slotsPerPage,
        List<Offer> offers) {

    public record Offer(
            ResourceLocation itemId,
            long price,
            long regularPrice,
            boolean sold) {
    }

    public static void encode(ClientboundNightShopPacket packet, FriendlyByteBuf buf) {
        buf.m_130103_(packet.period);
        // Unlike period, this field uses writeLong and readLong; both sides must use the same
        // pair, or every later field is misread.
        buf.writeLong(packet.ticksUntilRotation);
        buf.m_130130_(packet.slotsPerPage);
        buf.m_236828_(packet.offers, (b, offer) -> {
            b.m_130085_(offer.itemId());
            b.m_130103_(offer.price());
            b.m_130103_(offer.regularPrice());
            b.writeBoolean(offer.sold());
        });
    }

    public static ClientboundNightShopPacket decode(FriendlyByteBuf buf) {
        long period = buf.m_130258_();
        long ticks = buf.readLong();
        int slotsPerPage = buf.m_130242_();
        List<Offer> offers = buf.m_236845_(b -> new Offer(
                b.m_130281_(), b.m_130258_(), b.m_130258_(), b.readBoolean()));
        return new ClientboundNightShopPacket(period, ticks, slotsPerPage, offers);
    }
}

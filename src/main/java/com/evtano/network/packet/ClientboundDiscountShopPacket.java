/*
 * Sends the discount shop's rotation state to the client: the period, the ticks until the next
 * rotation, the page size and a list of offers. Each offer has its price, regular price, percent
 * and remaining count. encode and decode handle the fields in the same fixed order.
 */
package com.evtano.network.packet;

import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

/** The discount shop's current offer set. */
public record ClientboundDiscountShopPacket(
        long period,
        long ticksUntilRotation,
        int slotsPerPage,
        List<Offer> offers) {

    public record Offer(
            ResourceLocation itemId,
            long price,
            long regular,
            int percent,
            int remaining) {
    }

    public static void encode(ClientboundDiscountShopPacket packet, FriendlyByteBuf buf) {
        buf.m_130103_(packet.period);
        // Unlike period, this field is written with writeLong and must be read with readLong;
        // mixing the two calls would misalign every later field.
        buf.writeLong(packet.ticksUntilRotation);
        buf.m_130130_(packet.slotsPerPage);
        buf.m_236828_(packet.offers, (b, offer) -> {
            b.m_130085_(offer.itemId());
            b.m_130103_(offer.price());
            b.m_130103_(offer.regular());
            b.m_130130_(offer.percent());
            b.m_130130_(offer.remaining());
        });
    }

    public static ClientboundDiscountShopPacket decode(FriendlyByteBuf buf) {
        long period = buf.m_130258_();
        long ticks = buf.readLong();
        int slotsPerPage = buf.m_130242_();
        List<Offer> offers = buf.m_236845_(b -> new Offer(
                b.m_130281_(), b.m_130258_(), b.m_130258_(),
                b.m_130242_(), b.m_130242_()));
        return new ClientboundDiscountShopPacket(period, ticks, slotsPerPage, offers);
    }
}

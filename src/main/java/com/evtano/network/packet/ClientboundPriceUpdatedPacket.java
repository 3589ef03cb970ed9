/*
 * Carries one item ID with its new buy price and writes and reads both in the same order.
 */
package com.evtano.network.packet;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

/**
 * Server -> Client: a single item's buy price has been updated.
 */
public record ClientboundPriceUpdatedPacket(
        ResourceLocation itemId,
        long buyPrice
) {

    public static void encode(ClientboundPriceUpdatedPacket packet, FriendlyByteBuf buf) {
        // The item ID is written first; decode reads m_130281_ before m_130258_ to match.
        buf.m_130085_(packet.itemId);
        buf.m_130103_(packet.buyPrice);
    }

    public static ClientboundPriceUpdatedPacket decode(FriendlyByteBuf buf) {
        return new ClientboundPriceUpdatedPacket(
                buf.m_130281_(),
                buf.m_130258_()
        );
    }
}

/*
 * Carries a player's chosen buy price for one item. Encode writes the item id and then the long
 * price, and decode reads them in that order.
 */
package com.evtano.network.packet;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

/**
 * Spielerdefinierter Kaufpreis für ein Item.
 */
public record ServerboundSetPricePacket(ResourceLocation itemId, long buyPrice) {

    public static void encode(ServerboundSetPricePacket packet, FriendlyByteBuf buf) {
        buf.m_130085_(packet.itemId);
        buf.m_130103_(packet.buyPrice);
    }

    public static ServerboundSetPricePacket decode(FriendlyByteBuf buf) {
        return new ServerboundSetPricePacket(buf.m_130281_(), buf.m_130258_());
    }
}

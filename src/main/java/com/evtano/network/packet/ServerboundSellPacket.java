/*
 * Carries a sell request made of an item id and an amount. Encode and decode handle the two fields
 * in the same order, so the server has to work out the price itself.
 */
package com.evtano.network.packet;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

/**
 * Spieler möchte Items verkaufen.
 * Der Preis wird nicht vom Client mitgeschickt.
 */
public record ServerboundSellPacket(ResourceLocation itemId, int amount) {

    public static void encode(ServerboundSellPacket packet, FriendlyByteBuf buf) {
        buf.m_130085_(packet.itemId);
        buf.m_130130_(packet.amount);
    }

    public static ServerboundSellPacket decode(FriendlyByteBuf buf) {
        return new ServerboundSellPacket(buf.m_130281_(), buf.m_130242_());
    }
}

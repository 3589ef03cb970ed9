package com.evtano.network.packet;

import net.minecraft.network.FriendlyByteBuf;

/**
 * Opens the shop UI with the currency symbol, the currency name and the admin flag.
 */
public record ClientboundOpenShopPacket(String currencySymbol, String currencyName, boolean admin) {

    /**
     * Symbol and name are limited to 16 and 64 characters; decode uses the same limits.
     */
    public static void encode(ClientboundOpenShopPacket packet, FriendlyByteBuf buf) {
        buf.m_130072_(packet.currencySymbol, 16);
        buf.m_130072_(packet.currencyName, 64);
        buf.writeBoolean(packet.admin);
    }

    public static ClientboundOpenShopPacket decode(FriendlyByteBuf buf) {
        return new ClientboundOpenShopPacket(buf.m_130136_(16), buf.m_130136_(64), buf.readBoolean());
    }
}

/*
 * Carries one coin balance to the client; encode and decode write and read the single long with
 * matching calls.
 */
package com.evtano.network.packet;

import net.minecraft.network.FriendlyByteBuf;

/** Refreshes the player's stored coin balance. */
public record ClientboundBalancePacket(long balance) {

    public static void encode(ClientboundBalancePacket packet, FriendlyByteBuf buf) {
        buf.m_130103_(packet.balance);
    }

    public static ClientboundBalancePacket decode(FriendlyByteBuf buf) {
        return new ClientboundBalancePacket(buf.m_130258_());
    }
}

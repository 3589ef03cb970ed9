/*
 * Reports a spin's result, optional prize item, tier and whether it was free. The prize travels
 * behind a presence flag, so a null prize round-trips as null.
 */
package com.evtano.network.packet;

import com.evtano.economy.PrismaManager;
import com.evtano.economy.TransactionResult;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

/** Server -> Client: outcome of a spin. prize may be null. */
public record ClientboundSpinResultPacket(
        TransactionResult result,
        ResourceLocation prize,
        PrismaManager.Tier tier,
        boolean wasFree
) {

    public static void encode(ClientboundSpinResultPacket packet, FriendlyByteBuf buf) {
        // The result and tier enums are written with m_130068_ and read with m_130066_ given their
        // classes.
        buf.m_130068_(packet.result);
        // The flag lets decode tell a missing prize apart, because a null ResourceLocation cannot
        // itself be written.
        buf.writeBoolean(packet.prize != null);
        if (packet.prize != null) buf.m_130085_(packet.prize);
        buf.m_130068_(packet.tier);
        buf.writeBoolean(packet.wasFree);
    }

    public static ClientboundSpinResultPacket decode(FriendlyByteBuf buf) {
        TransactionResult result = buf.m_130066_(TransactionResult.class);
        // A false flag means no ID bytes follow, so the prize stays null and the next read is the
        // tier.
        ResourceLocation prize = buf.readBoolean() ? buf.m_130281_() : null;
        PrismaManager.Tier tier = buf.m_130066_(PrismaManager.Tier.class);
        boolean wasFree = buf.readBoolean();
        return new ClientboundSpinResultPacket(result, prize, tier, wasFree);
    }
}

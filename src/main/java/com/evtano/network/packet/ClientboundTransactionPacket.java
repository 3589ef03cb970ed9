package com.evtano.network.packet;

import com.evtano.economy.TransactionResult;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

/**
 * Server -> Client: a BUY or SELL transaction result.
 *
 * @param result  success or failure reason
 * @param buy     {@code true} if this was a buy; {@code false} if sell
 * @param itemId  item involved in the transaction
 * @param units   items moved
 * @param total   coins spent (buy) or received (sell)
 */
public record ClientboundTransactionPacket(
        TransactionResult result,
        boolean buy,
        ResourceLocation itemId,
        int units,
        long total
) {

    /**
     * The result enum, the flag and the item must come back in exactly this order in decode.
     */
    public static void encode(ClientboundTransactionPacket packet, FriendlyByteBuf buf) {
        buf.m_130068_(packet.result);
        buf.writeBoolean(packet.buy);
        buf.m_130085_(packet.itemId);
        buf.m_130130_(packet.units);
        buf.m_130103_(packet.total);
    }

    /**
     * Reads mirror encode field for field.
     */
    public static ClientboundTransactionPacket decode(FriendlyByteBuf buf) {
        return new ClientboundTransactionPacket(
                buf.m_130066_(TransactionResult.class),
                buf.readBoolean(),
                buf.m_130281_(),
                buf.m_130242_(),
                buf.m_130258_()
        );
    }
}

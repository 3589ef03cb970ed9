/*
 * Reports one casino action's result, action, amount and cost. Both enums are sent as byte
 * ordinals and mapped back through cached values() arrays, with fixed fallbacks when a byte falls
 * outside the array.
 */
package com.evtano.network.packet;

import com.evtano.economy.TransactionResult;

import net.minecraft.network.FriendlyByteBuf;

/** Outcome of one casino action. */
public record ClientboundPrismaResultPacket(
        TransactionResult result,
        ServerboundPrismaActionPacket.Action action,
        long amount,
        long cost
) {

    /**
     * values() copies the array on every call, so it is cached once for decode's lookups.
     */
    private static final TransactionResult[] RESULTS = TransactionResult.values();
    private static final ServerboundPrismaActionPacket.Action[] ACTIONS =
            ServerboundPrismaActionPacket.Action.values();

    public static void encode(ClientboundPrismaResultPacket packet, FriendlyByteBuf buf) {
        // Each ordinal takes a single byte, so decode reads readByte values back in this order.
        buf.writeByte(packet.result.ordinal());
        buf.writeByte(packet.action.ordinal());
        buf.m_130103_(packet.amount);
        buf.m_130103_(packet.cost);
    }

    public static ClientboundPrismaResultPacket decode(FriendlyByteBuf buf) {
        int result = buf.readByte();
        int action = buf.readByte();
        // An out-of-range index yields INVALID_AMOUNT or SPIN instead of throwing, and the two
        // long fields are still read afterwards.
        return new ClientboundPrismaResultPacket(
                result >= 0 && result < RESULTS.length ? RESULTS[result] : TransactionResult.INVALID_AMOUNT,
                action >= 0 && action < ACTIONS.length ? ACTIONS[action] : ServerboundPrismaActionPacket.Action.SPIN,
                buf.m_130258_(),
                buf.m_130258_()
        );
    }
}

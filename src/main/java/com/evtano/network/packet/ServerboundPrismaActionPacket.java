/*
 * Sends a Prisma action and an amount to the server. The action travels as one byte holding its
 * ordinal, followed by the amount, and decode reads them back in that order.
 */
package com.evtano.network.packet;

import net.minecraft.network.FriendlyByteBuf;

/**
 * Aktionen des Prisma-Systems.
 *
 * <p>Ein unbekannter Aktionswert wird beim Lesen zu {@code SPIN}.</p>
 */
public record ServerboundPrismaActionPacket(Action action, int amount) {

    /**
     * The action ordinals are sent, so the order of these constants is part of the wire format.
     */
    public enum Action {
        BUY_PRISMAS,
        SELL_PRISMAS,
        BUY_NIGHT_SLOT,
        BUY_DISCOUNT_SLOTS,
        BUY_PERMANENT_ACCESS,
        SPIN,
        CLAIM
    }

    private static final Action[] ACTIONS = Action.values();

    public static void encode(ServerboundPrismaActionPacket packet, FriendlyByteBuf buf) {
        buf.writeByte(packet.action.ordinal());
        buf.m_130130_(packet.amount);
    }

    public static ServerboundPrismaActionPacket decode(FriendlyByteBuf buf) {
        int ordinal = buf.readByte();
        // The amount is read before the action is resolved, so an unknown action still consumes
        // its amount from the buffer.
        int amount = buf.m_130242_();
        Action action = ordinal >= 0 && ordinal < ACTIONS.length ? ACTIONS[ordinal] : Action.SPIN;
        return new ServerboundPrismaActionPacket(action, amount);
    }
}

/*
 * Sends a player's Prismen balance and casino slot counters as a flat record in a fixed field
 * order. encode clamps the tick countdowns to zero or more, and freeSpin derives availability from
 * the free-spin countdown.
 */
package com.evtano.network.packet;

import net.minecraft.network.FriendlyByteBuf;

/**
 * Server -> Client: own Prismen balance and casino slot state.
 * ticksUntilChange is relative to the time of sending.
 */
public record ClientboundPrismaPacket(
        long prismas,
        int nightSlots,
        int nightSlotMax,
        int discountSlots,
        int discountSlotMax,
        boolean open,
        boolean alwaysOpen,
        long ticksUntilChange,
        long cycle,
        long freeSpinTicksLeft,
        long freeDoorRunTicksLeft,
        int exchangeRate
) {

    /**
     * A free spin is available once the countdown has run out. After encode's clamp, any remaining
     * time below zero arrives as 0 and counts as available.
     */
    public boolean freeSpin() {
        return freeSpinTicksLeft <= 0L;
    }

    public static void encode(ClientboundPrismaPacket packet, FriendlyByteBuf buf) {
        buf.m_130103_(packet.prismas);
        buf.m_130130_(packet.nightSlots);
        buf.m_130130_(packet.nightSlotMax);
        buf.m_130130_(packet.discountSlots);
        buf.m_130130_(packet.discountSlotMax);
        buf.writeBoolean(packet.open);
        buf.writeBoolean(packet.alwaysOpen);
        // Negative countdowns are sent as 0, so the client never receives a negative tick count;
        // for example, -40 becomes 0.
        buf.m_130103_(Math.max(0L, packet.ticksUntilChange));
        buf.m_130103_(packet.cycle);
        buf.m_130103_(Math.max(0L, packet.freeSpinTicksLeft));
        buf.m_130103_(Math.max(0L, packet.freeDoorRunTicksLeft));
        buf.m_130130_(packet.exchangeRate);
    }

    /**
     * The constructor arguments are evaluated left to right, so these reads follow encode's order
     * exactly: balance, four slot ints, two flags, four longs, rate.
     */
    public static ClientboundPrismaPacket decode(FriendlyByteBuf buf) {
        return new ClientboundPrismaPacket(
                buf.m_130258_(),
                buf.m_130242_(),
                buf.m_130242_(),
                buf.m_130242_(),
                buf.m_130242_(),
                buf.readBoolean(),
                buf.readBoolean(),
                buf.m_130258_(),
                buf.m_130258_(),
                buf.m_130258_(),
                buf.m_130258_(),
                buf.m_130242_()
        );
    }
}

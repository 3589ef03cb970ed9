/*
 * Carries a race's outcome, with its seed, chosen lane, stake, place, payout and the lane
 * finishing order. The result travels as an ordinal mapped back through a cached values() array.
 * The finish order is sent length-prefixed, and its count is clamped on decode.
 */
package com.evtano.network.packet;

import com.evtano.economy.TransactionResult;

import net.minecraft.network.FriendlyByteBuf;

/**
 * Ergebnis eines Rennens.
 *
 * @param seed Zufallssaat des Rennens
 * @param lane vom Spieler gesetzte Bahn
 * @param place erreichter Platz der gesetzten Bahn
 * @param payout Auszahlung
 */
public record ClientboundRaceResultPacket(
        TransactionResult result,
        long seed,
        int lane,
        long stake,
        int place,
        long payout,
        int[] finishOrder
) {

    /**
     * Cached once because values() returns a new copy on each call.
     */
    private static final TransactionResult[] RESULTS = TransactionResult.values();

    public static void encode(ClientboundRaceResultPacket packet, FriendlyByteBuf buf) {
        buf.m_130130_(packet.result.ordinal());
        // The seed is written with writeLong and read with readLong, unlike the other long fields.
        buf.writeLong(packet.seed);
        buf.m_130130_(packet.lane);
        buf.m_130103_(packet.stake);
        buf.m_130130_(packet.place);
        buf.m_130103_(packet.payout);
        // The count comes first so decode knows how many lane entries follow.
        buf.m_130130_(packet.finishOrder.length);
        for (int lane : packet.finishOrder) buf.m_130130_(lane);
    }

    public static ClientboundRaceResultPacket decode(FriendlyByteBuf buf) {
        int ordinal = buf.m_130242_();
        // An unknown ordinal falls back to INVALID_AMOUNT rather than throwing.
        TransactionResult result = ordinal >= 0 && ordinal < RESULTS.length ? RESULTS[ordinal]
                : TransactionResult.INVALID_AMOUNT;
        long seed = buf.readLong();
        int lane = buf.m_130242_();
        long stake = buf.m_130258_();
        int place = buf.m_130242_();
        long payout = buf.m_130258_();
        // The count is clamped to 0..64: a sent 100 yields a 64-entry array and 64 reads, and a
        // negative count yields an empty array.
        int count = Math.max(0, Math.min(64, buf.m_130242_()));
        int[] order = new int[count];
        for (int i = 0; i < count; i++) order[i] = buf.m_130242_();
        return new ClientboundRaceResultPacket(result, seed, lane, stake, place, payout, order);
    }
}

package com.evtano.network.packet;

import net.minecraft.network.FriendlyByteBuf;

/**
 * Client-Anfrage für einen Wett-Einsatz. {@code lane} ist die Spur, {@code stake} der Einsatz.
 */
public record ServerboundRaceBetPacket(int lane, long stake) {

    /**
     * Lane then stake; decode reads in the same order. Neither value is clamped.
     */
    public static void encode(ServerboundRaceBetPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130130_(packet.lane);
        buffer.m_130103_(packet.stake);
    }

    public static ServerboundRaceBetPacket decode(FriendlyByteBuf buffer) {
        return new ServerboundRaceBetPacket(buffer.m_130242_(), buffer.m_130258_());
    }
}

/*
 * Signals a tournament join with no payload.
 */
package com.evtano.network.packet;

import net.minecraft.network.FriendlyByteBuf;

/**
 * Beitritt zum Turnier; ohne Nutzdaten.
 */
public record ServerboundTournamentJoinPacket() {

    /**
     * Encode is an instance method and writes nothing, while the static decode builds a fresh
     * packet on each call.
     */
    public void encode(FriendlyByteBuf buf) {}

    public static ServerboundTournamentJoinPacket decode(FriendlyByteBuf buf) {
        return new ServerboundTournamentJoinPacket();
    }
}

package com.evtano.network.packet;

import net.minecraft.network.FriendlyByteBuf;

/**
 * Tells the receiving client that it has been evicted from the casino. Carries no data.
 */
public record ClientboundCasinoEvictPacket() {

    /**
     * Nothing is written, so decode reads nothing; the packet's arrival is the whole message.
     */
    public static void encode(ClientboundCasinoEvictPacket packet, FriendlyByteBuf buf) {
        // intentionally empty — the signal is the packet itself.
    }

    public static ClientboundCasinoEvictPacket decode(FriendlyByteBuf buf) {
        return new ClientboundCasinoEvictPacket();
    }
}

/*
 * Signals that the player wants to open the shop, and carries no data.
 */
package com.evtano.network.packet;

import net.minecraft.network.FriendlyByteBuf;

/** Spieler möchte den EvtaNo öffnen. */
public record ServerboundOpenShopPacket() {

    private static final ServerboundOpenShopPacket INSTANCE = new ServerboundOpenShopPacket();

    public static void encode(ServerboundOpenShopPacket packet, FriendlyByteBuf buf) {
        // Keine Nutzdaten notwendig.
    }

    public static ServerboundOpenShopPacket decode(FriendlyByteBuf buf) {
        // The shared instance is returned because a field-less record has nothing to differ.
        return INSTANCE;
    }
}

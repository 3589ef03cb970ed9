package com.evtano.network.packet;

import net.minecraft.network.FriendlyByteBuf;

/** Spieleraktion im Türchen-Spiel.
 *  {@code door} ist die Nummer der Tür; negative Werte werden als 0 übertragen. */
public record ServerboundDoorGamePacket(Action action, int door) {

    /**
     * Order matters if the encoding is ordinal-based; add actions only at the end.
     */
    public enum Action {
        START,
        OPEN,
        ADVANCE,
        CASH_OUT,
        REFRESH,
        RANSOM,
        GIVE_UP,
        COLLECT
    }

    public static void encode(ServerboundDoorGamePacket p, FriendlyByteBuf buf) {
        buf.m_130068_(p.action);
        // Negative door numbers are clamped to 0 here, so the server never receives a negative
        // value from this encoder.
        buf.m_130130_(Math.max(0, p.door));
    }

    public static ServerboundDoorGamePacket decode(FriendlyByteBuf buf) {
        // Action is read before the door number, matching the write order in encode.
        return new ServerboundDoorGamePacket(buf.m_130066_(Action.class), buf.m_130242_());
    }
}

package com.evtano.network.packet;

import net.minecraft.network.FriendlyByteBuf;

/**
 * Blackjack-Aktionen des Clients mit einem zusaetzlichen Wert {@code value}.
 */
public record ServerboundBlackjackActionPacket(
        Action action,
        long value
) {

    /**
     * Sent by ordinal, so inserting or reordering constants changes what the server sees.
     */
    public enum Action {
        /** Zustand anfordern. */
        REQUEST_STATE,
        /** Sich an den Tisch setzen. */
        SIT,
        /** Vom Sitz aufstehen. */
        LEAVE,
        /** Wette setzen. */
        BET,
        /** Aktuelle Wette zuruecknehmen. */
        CLEAR_BET,
        /** Letzten Chip zuruecknehmen. */
        UNDO_CHIP,
        /** Letzte Wette erneut setzen. */
        REPEAT_BET,
        /** Wette bestaetigen. */
        READY,
        /** Versicherung nehmen. */
        INSURANCE,
        HIT,
        STAND,
        /** Wette verdoppeln. */
        DOUBLE,
        /** Hand teilen. */
        SPLIT
    }

    public static void encode(ServerboundBlackjackActionPacket p, FriendlyByteBuf buf) {
        // The ordinal is sent as a varint; decode reads it back and clamps it.
        buf.m_130130_(p.action.ordinal());
        buf.m_130103_(p.value);
    }

    public static ServerboundBlackjackActionPacket decode(FriendlyByteBuf buf) {
        int ordinal = buf.m_130242_();
        Action[] all = Action.values();
        // Ordinal auf den gueltigen Bereich begrenzen
        Action action = all[Math.max(0, Math.min(all.length - 1, ordinal))];
        return new ServerboundBlackjackActionPacket(action, buf.m_130258_());
    }
}

package com.evtano.network.packet;

import com.evtano.economy.PokerManager;

import net.minecraft.network.FriendlyByteBuf;

/**
 * Tisch-Aktion des Spielers.
 * <ul>
 *   <li>{@code stakes} wählt den Tisch.</li>
 *   <li>{@code seat} ist die betroffene Sitznummer.</li>
 *   <li>{@code amount} ist ein Chip-Betrag; negative Werte werden als 0 übertragen.</li>
 * </ul>
 */
public record ServerboundPokerActionPacket(Action action, PokerManager.Stakes stakes,
                                           int seat, long amount) {

    /**
     * Append new actions at the end; inserting or reordering shifts the values already in use on
     * the wire.
     */
    public enum Action {
        SIT, LEAVE, ADD_BOT, REMOVE_BOT,
        DEAL,
        FOLD, CHECK, CALL, RAISE, ALL_IN,
        REFRESH,
        /** Nur zuschauen. */
        WATCH, UNWATCH,
        /** Das Turnier verlassen. */
        LEAVE_TOURNAMENT
    }

    public static void encode(ServerboundPokerActionPacket p, FriendlyByteBuf buf) {
        // Field order here (action, stakes, seat, amount) must match the read order in decode
        // exactly.
        buf.m_130068_(p.action);
        buf.m_130068_(p.stakes);
        buf.m_130130_(p.seat);
        // Negative amounts are clamped to 0 before writing; seat is sent unclamped.
        buf.m_130103_(Math.max(0L, p.amount));
    }

    public static ServerboundPokerActionPacket decode(FriendlyByteBuf buf) {
        return new ServerboundPokerActionPacket(buf.m_130066_(Action.class),
                buf.m_130066_(PokerManager.Stakes.class), buf.m_130242_(), buf.m_130258_());
    }
}

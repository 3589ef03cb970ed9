/*
 * Builds a per-viewer snapshot of a PokerTable, writes it to a FriendlyByteBuf and reads it back
 * on the other side. The of factory copies the board as card IDs and fills one SeatView per seat
 * slot, so a list position is a seat index. In that SeatView, hole cards are masked for anyone but
 * the viewer until showdown. encode and decode walk the fields in one fixed order, so a field
 * added to one must be added at the same position in the other. Seat indices that may be -1 are
 * shifted up by one on the wire, and decode subtracts the one again.
 */
package com.evtano.network.packet;

import com.evtano.economy.PokerManager;
import com.evtano.economy.TournamentManager;
import com.evtano.poker.PokerTable;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;

/**
 * Spiegelt den Server-{@link PokerTable}-Zustand an den Client. Ist schon
 * roh/vorgerendert (int statt Enums, Booleans statt Records).
 *
 * <p>Hole-Karten werden seat-spezifisch versendet: der Empfaenger sieht seine
 * eigenen Karten immer, alle anderen nur im Showdown (nicht gefoldet).
 *
 * Kartenfeld-Konvention:
 * <ul>
 *   <li>Seat-/Board-Eintraege: Karten-ID</li>
 *   <li>{@link #CARD_HIDDEN} (-1): echte Karte, gerade nicht einsehbar (verdeckt)</li>
 *   <li>{@link #CARD_NONE} (-2): keine Karte</li>
 * </ul>
 */
public record ClientboundPokerStatePacket(
        int street,
        /** Button-Seat. */
        int dealer,
        /** Small-Blind-Seat. -1 = nicht im aktuellen Spiel. */
        int smallBlindSeat,
        /** Big-Blind-Seat. -1 = nicht im aktuellen Spiel. */
        int bigBlindSeat,
        int toAct,
        long pot,
        long currentBet,
        long minRaise,
        long smallBlind,
        long bigBlind,
        boolean running,
        /** Eigener Seat-Index. */
        int viewerSeat,
        /** Empfaenger wartet auf einen Platz. */
        boolean queued,
        PokerManager.Stakes stakes,
        boolean viewerIsHost,
        List<Integer> board,
        /** Alle 6 Seats (leere Plaetze: {@code present=false}). */
        List<SeatView> seats,
        /** Kategorie der Gewinnerhand. */
        String winningCategory,
        int actionSeq,
        /** Ordinal der letzten Aktionsart des Tisches. */
        int actionKind,
        int actionSeat,
        /** Meldung als int; 0 = keine. */
        int notice,
        /** Betrag zur Meldung; 0 sonst. */
        long noticeAmount
) {

    /** Sentinels fuer die Kartenfelder. */
    public static final int CARD_HIDDEN = -1;
    public static final int CARD_NONE = -2;

    /**
     * Ein Seat. {@code present=false} = leerer Platz. {@code cardA/cardB}:
     * Karten-ID, {@link #CARD_HIDDEN} = echte, gerade nicht einsehbare Karte,
     * {@link #CARD_NONE} = keine Karte.
     */
    public record SeatView(
            boolean present,
            String name,
            boolean bot,
            long stack,
            long bet,
            long committed,
            boolean folded,
            boolean allIn,
            boolean winner,
            int lastAct,
            int cardA,
            int cardB,
            int face,
            /** Ergebnis der letzten Hand. */
            long lastResult,
            /** Anzahl gespielter Haende. */
            int handsPlayed,
            /** Aktuelles Kopfgeld des Spielers. */
            long bounty
    ) {
    }

    /**
     * Baut das State-Packet fuer einen Spieler an einem Tisch.
     *
     * @param viewer Seat-Index des Empfaengers
     */
    public static ClientboundPokerStatePacket of(PokerTable t, PokerManager.Stakes stakes,
                                                 int viewer, boolean queued, boolean viewerIsHost) {
        // Delegates with notice 0 and amount 0L, so callers without a message get the same packet
        // as the full overload.
        return of(t, stakes, viewer, queued, viewerIsHost, 0, 0L);
    }

    public static ClientboundPokerStatePacket of(PokerTable t, PokerManager.Stakes stakes,
                                                 int viewer, boolean queued, boolean viewerIsHost,
                                                 int notice, long noticeAmount) {
        // The board list holds only the cards already dealt, so its size varies with the street,
        // and the client learns it from the written length.
        List<Integer> board = new ArrayList<>();
        t.board().forEach(c -> board.add(c.id()));

        // The list always gets exactly PokerTable.SEATS entries, one per index, including empty
        // ones, so the client can address seats by position.
        List<SeatView> seats = new ArrayList<>(PokerTable.SEATS);
        // Computed once before the loop; every seat is judged against the same street.
        boolean showdown = t.street() == PokerTable.Street.SHOWDOWN;
        for (int i = 0; i < PokerTable.SEATS; i++) {
            PokerTable.Seat s = t.seat(i);
            if (s == null) {
                // An empty seat becomes a fixed placeholder: no cards (CARD_NONE), face -1, all
                // counters zero. decode rebuilds the identical placeholder because only the
                // present flag is sent for it.
                seats.add(new SeatView(false, "", false, 0, 0, 0, false, false, false, 0,
                        CARD_NONE, CARD_NONE, -1, 0L, 0, 0L));
                continue;
            }
            // Eigene + (im Showdown, nicht gefoldete) fremde Karten offen; sonst Rueckseite.
            boolean reveal = i == viewer || (showdown && !s.folded);
            // Each card slot is judged on its own: a missing card gives CARD_NONE, otherwise the
            // real ID or CARD_HIDDEN. For example, with viewer 2 before showdown, seat 4 holding
            // two cards gets CARD_HIDDEN twice. At showdown it gets both IDs unless seat 4 has
            // folded, and then both stay hidden.
            int a = s.hole.size() > 0 ? (reveal ? s.hole.get(0).id() : CARD_HIDDEN) : CARD_NONE;
            int b = s.hole.size() > 1 ? (reveal ? s.hole.get(1).id() : CARD_HIDDEN) : CARD_NONE;
            // The bounty is looked up per seat player from TournamentManager at build time, not
            // taken from the table.
            seats.add(new SeatView(true, s.name, s.bot, s.stack, s.bet, s.committed,
                    s.folded, s.allIn, s.winner, s.lastAct.ordinal(), a, b, s.face, s.lastResult,
                    s.handsPlayed, TournamentManager.kopfgeldVon(s.player)));
        }
        // Enum fields (street, actionKind) travel as ordinals, so both sides must share the same
        // enum order.
        return new ClientboundPokerStatePacket(
                t.street().ordinal(), t.dealer(), t.smallBlindSeat(), t.bigBlindSeat(),
                t.toAct(), t.pot(), t.currentBet(), t.minRaise(), t.smallBlind(), t.bigBlind(),
                t.running(), viewer, queued, stakes, viewerIsHost, board, seats, t.lastWinningCategory(),
                t.actionSeq(), t.actionKind().ordinal(), t.actionSeat(), notice, noticeAmount);
    }

    public static void encode(ClientboundPokerStatePacket p, FriendlyByteBuf buf) {
        buf.m_130130_(p.street);
        buf.m_130130_(p.dealer);
        buf.m_130130_(p.smallBlindSeat + 1);      // +1: -1 = nicht im Spiel -> 0
        // The big-blind seat gets the same +1 shift as the small blind, and decode undoes it.
        buf.m_130130_(p.bigBlindSeat + 1);
        buf.m_130130_(p.toAct + 1);               // +1: -1 -> 0
        buf.m_130103_(p.pot);
        buf.m_130103_(p.currentBet);
        buf.m_130103_(p.minRaise);
        buf.m_130103_(p.smallBlind);
        buf.m_130103_(p.bigBlind);
        buf.writeBoolean(p.running);
        buf.m_130130_(p.viewerSeat + 1);          // +1: -1 -> 0
        buf.writeBoolean(p.queued);
        // The stakes value is written with m_130068_ and read back with m_130066_ given the Stakes
        // class.
        buf.m_130068_(p.stakes);
        buf.writeBoolean(p.viewerIsHost);
        // The length precedes the entries so decode knows how many bytes to read. Each card goes
        // out as a single byte through writeByte.
        buf.m_130130_(p.board.size());
        for (int c : p.board) buf.writeByte(c);
        // The actual seat list size is written rather than assuming SEATS, and decode trusts this
        // count.
        buf.m_130130_(p.seats.size());
        for (SeatView s : p.seats) {
            buf.writeBoolean(s.present);
            // An absent seat contributes only its false flag; none of its other fields are
            // written.
            if (!s.present) continue;
            // The same limit 32 is passed here and to m_130136_ in decode.
            buf.m_130072_(s.name, 32);
            buf.writeBoolean(s.bot);
            buf.m_130103_(s.stack);
            buf.m_130103_(s.bet);
            buf.m_130103_(s.committed);
            buf.writeBoolean(s.folded);
            buf.writeBoolean(s.allIn);
            buf.writeBoolean(s.winner);
            buf.m_130130_(s.lastAct);
            // The sentinels -1 and -2 go out as single bytes. Because readByte sign-extends, they
            // come back as -1 and -2, while card IDs must lie within the signed byte range to
            // round-trip unchanged.
            buf.writeByte(s.cardA);                 // Karten-ID, CARD_HIDDEN, CARD_NONE
            buf.writeByte(s.cardB);
            buf.writeByte(s.face);
            buf.m_130103_(s.lastResult);
            buf.m_130130_(s.handsPlayed);
            buf.m_130103_(s.bounty);
        }
        buf.m_130072_(p.winningCategory, 32);
        buf.m_130130_(p.actionSeq);
        buf.m_130130_(p.actionKind);
        buf.m_130130_(p.actionSeat + 1);          // +1: -1 -> 0
        buf.m_130130_(p.notice);
        buf.m_130103_(p.noticeAmount);
    }

    public static ClientboundPokerStatePacket decode(FriendlyByteBuf buf) {
        int street = buf.m_130242_();
        int dealer = buf.m_130242_();
        // Reverses the encode shift: a wire value 0 becomes -1, meaning not in the current game.
        int sbSeat = buf.m_130242_() - 1;
        int bbSeat = buf.m_130242_() - 1;
        int toAct = buf.m_130242_() - 1;
        long pot = buf.m_130258_();
        long currentBet = buf.m_130258_();
        long minRaise = buf.m_130258_();
        long sb = buf.m_130258_();
        long bb = buf.m_130258_();
        boolean running = buf.readBoolean();
        int viewer = buf.m_130242_() - 1;
        boolean queued = buf.readBoolean();
        PokerManager.Stakes stakes = buf.m_130066_(PokerManager.Stakes.class);
        boolean host = buf.readBoolean();
        int bs = buf.m_130242_();
        List<Integer> board = new ArrayList<>(bs);
        // The cast keeps readByte's sign extension, so the CARD_HIDDEN and CARD_NONE sentinels
        // survive.
        for (int i = 0; i < bs; i++) board.add((int) buf.readByte());
        int n = buf.m_130242_();
        List<SeatView> seats = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            // A false flag means the encoder wrote nothing more for this seat, so the placeholder
            // is added and the loop moves on.
            if (!buf.readBoolean()) {
                seats.add(new SeatView(false, "", false, 0, 0, 0, false, false, false, 0,
                        CARD_NONE, CARD_NONE, -1, 0L, 0, 0L));
                continue;
            }
            // Java evaluates constructor arguments left to right, so these inline reads consume
            // the buffer in exactly the order encode wrote the SeatView fields.
            seats.add(new SeatView(
                    true,
                    buf.m_130136_(32), buf.readBoolean(), buf.m_130258_(), buf.m_130258_(),
                    buf.m_130258_(), buf.readBoolean(), buf.readBoolean(),
                    buf.readBoolean(), buf.m_130242_(),
                    buf.readByte(), buf.readByte(), buf.readByte(),
                    buf.m_130258_(), buf.m_130242_(), buf.m_130258_()));
        }
        // The trailing fields are read inside the argument list, relying again on left-to-right
        // evaluation. This matches encode's order: category, actionSeq, actionKind, shifted
        // actionSeat, notice, amount.
        return new ClientboundPokerStatePacket(street, dealer, sbSeat, bbSeat, toAct, pot,
                currentBet, minRaise, sb, bb, running, viewer, queued, stakes, host, board, seats, buf.m_130136_(32),
                buf.m_130242_(), buf.m_130242_(), buf.m_130242_() - 1, buf.m_130242_(),
                buf.m_130258_());
    }
}

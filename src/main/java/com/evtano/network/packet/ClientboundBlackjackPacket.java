/*
 * Builds and serialises a snapshot of the shared blackjack table for one viewer. of reads the
 * table, the manager's timers and the viewer's balance, hides the dealer's hole card while it is
 * hidden, and flattens each seat and hand into SeatView and HandView records. decode reads each
 * value straight off the buffer with no tags, so encode and decode must walk the same field order.
 * Seat and outcome indices are shifted by one on the wire so -1 survives, and phaseEnum turns the
 * raw phase ordinal back into a Phase.
 */
package com.evtano.network.packet;

import com.evtano.blackjack.BlackjackHand;
import com.evtano.blackjack.BlackjackTable;
import com.evtano.economy.BlackjackManager;
import com.evtano.economy.ShopSavedData;
import com.evtano.poker.Card;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

/**
 * Fields hold raw ints: phase is a Phase ordinal that phaseEnum converts, turnSeat and viewerSeat
 * are seat indices, and dealerTotal counts only the visible dealer cards.
 */
public record ClientboundBlackjackPacket(
        int phase,
        int timerTicks,
        int timerSpan,
        int turnSeat,
        int viewerSeat,
        List<Integer> dealerCards,
        boolean holeCardHidden,
        int dealerTotal,
        List<SeatView> seats,
        int shoeRemaining,
        int bettingCount,
        int readyCount,
        long balance,
        int notice) {

    /**
     * Total, soft and blackjack are computed on the server in of from the hand and sent as is.
     */
    public record HandView(
            List<Integer> cards,
            long bet,
            boolean doubled,
            boolean fromSplit,
            /** outcome ordinal, or -1 if there is no outcome yet */
            int outcome,
            long payout,
            int total,
            boolean soft,
            boolean blackjack) {
    }

    /**
     * Empty seats use present=false with blank defaults, and encode sends only that flag for them.
     */
    public record SeatView(
            boolean present,
            String name,
            long pendingBet,
            long insurance,
            long insurancePayout,
            int activeHand,
            boolean ready,
            List<HandView> hands) {
    }

    public static ClientboundBlackjackPacket of(ServerPlayer player, int notice) {
        BlackjackTable t = BlackjackManager.table();
        // Forwarded as viewerSeat; encode adds one, so a value of -1 goes out as 0.
        int viewer = t.seatOf(player.m_20148_());

        List<Integer> dealerCards = new ArrayList<>(2);
        // While the hole card is hidden only the first card is exposed, and min covers an empty
        // dealer hand; otherwise every dealer card is copied.
        int shown = t.holeCardHidden() ? Math.min(1, t.dealer.cards.size()) : t.dealer.cards.size();
        for (int i = 0; i < shown; i++) {
            dealerCards.add(t.dealer.cards.get(i).id());
        }
        // Total of the dealer's visible cards only
        BlackjackHand sichtbar = new BlackjackHand(0L);
        // Rebuilt from the exposed ids only, so dealerTotal never includes the hidden card's
        // value.
        for (int id : dealerCards) sichtbar.cards.add(Card.of(id));

        List<SeatView> seats = new ArrayList<>(BlackjackTable.SEATS);
        for (int i = 0; i < BlackjackTable.SEATS; i++) {
            BlackjackTable.Seat s = t.seat(i);
            // A null seat becomes a placeholder, so the list holds exactly SEATS entries in seat
            // order.
            if (s == null) {
                seats.add(new SeatView(false, "", 0, 0, 0, 0, false, List.of()));
                continue;
            }
            List<HandView> hands = new ArrayList<>(s.hands.size());
            for (BlackjackHand h : s.hands) {
                List<Integer> cards = new ArrayList<>(h.cards.size());
                for (Card c : h.cards) cards.add(c.id());
                // Outcome is null until the hand is settled; it is sent as -1 in that case and
                // otherwise as its ordinal.
                hands.add(new HandView(cards, h.bet, h.doubled, h.fromSplit,
                        h.outcome == null ? -1 : h.outcome.ordinal(), h.payout,
                        h.total(), h.isSoft(), h.isBlackjack()));
            }
            seats.add(new SeatView(true, s.name, s.pendingBet, s.insurance, s.insurancePayout,
                    s.activeHand, s.ready, hands));
        }

        // The balance is read from ShopSavedData for this player when the packet is built, not
        // taken from the table.
        long balance = ShopSavedData.get(player.f_8924_).getBalance(player.m_20148_());
        return new ClientboundBlackjackPacket(t.phase().ordinal(), BlackjackManager.timer(),
                BlackjackManager.timerSpan(), t.turnSeat(), viewer, dealerCards, t.holeCardHidden(),
                sichtbar.total(), seats, t.shoe().remaining(), t.bettingCount(), t.readyCount(),
                balance, notice);
    }

    public static void encode(ClientboundBlackjackPacket p, FriendlyByteBuf buf) {
        buf.m_130130_(p.phase);
        buf.m_130130_(p.timerTicks);
        buf.m_130130_(p.timerSpan);
        // Seat indices go out shifted by one, so -1 is sent as 0; decode subtracts one.
        buf.m_130130_(p.turnSeat + 1);
        buf.m_130130_(p.viewerSeat + 1);
        buf.m_130130_(p.dealerCards.size());
        // Each card id is written as one byte and read back with readByte, which yields a signed
        // value, so ids must fit that range to come back unchanged.
        for (int id : p.dealerCards) buf.writeByte(id);
        buf.writeBoolean(p.holeCardHidden);
        buf.m_130130_(p.dealerTotal);
        buf.m_130130_(p.seats.size());
        for (SeatView s : p.seats) {
            buf.writeBoolean(s.present());
            // Absent seats carry only the false flag; decode sees it and builds the same blank
            // placeholder.
            if (!s.present()) continue;
            // Names are limited to 32 characters here and in decode, and both limits must match.
            buf.m_130072_(s.name(), 32);
            buf.m_130103_(s.pendingBet());
            buf.m_130103_(s.insurance());
            buf.m_130103_(s.insurancePayout());
            buf.m_130130_(s.activeHand());
            buf.writeBoolean(s.ready());
            buf.m_130130_(s.hands().size());
            for (HandView h : s.hands()) {
                buf.m_130130_(h.cards().size());
                for (int id : h.cards()) buf.writeByte(id);
                buf.m_130103_(h.bet());
                buf.writeBoolean(h.doubled());
                buf.writeBoolean(h.fromSplit());
                // The -1 for no outcome is shifted to 0.
                buf.m_130130_(h.outcome() + 1);
                buf.m_130103_(h.payout());
                buf.m_130130_(h.total());
                buf.writeBoolean(h.soft());
                buf.writeBoolean(h.blackjack());
            }
        }
        // Table counters and the viewer's balance follow the seat list, so decode reads them only
        // after all seats.
        buf.m_130130_(p.shoeRemaining);
        buf.m_130130_(p.bettingCount);
        buf.m_130130_(p.readyCount);
        buf.m_130103_(p.balance);
        buf.m_130130_(p.notice);
    }

    public static ClientboundBlackjackPacket decode(FriendlyByteBuf buf) {
        int phase = buf.m_130242_();
        int timer = buf.m_130242_();
        int span = buf.m_130242_();
        int turn = buf.m_130242_() - 1;
        int viewer = buf.m_130242_() - 1;
        int n = buf.m_130242_();
        List<Integer> dealer = new ArrayList<>(n);
        for (int i = 0; i < n; i++) dealer.add((int) buf.readByte());
        boolean hidden = buf.readBoolean();
        int dealerTotal = buf.m_130242_();
        int seatCount = buf.m_130242_();
        List<SeatView> seats = new ArrayList<>(seatCount);
        for (int i = 0; i < seatCount; i++) {
            if (!buf.readBoolean()) {
                seats.add(new SeatView(false, "", 0, 0, 0, 0, false, List.of()));
                continue;
            }
            String name = buf.m_130136_(32);
            long pending = buf.m_130258_();
            long insurance = buf.m_130258_();
            long insurancePayout = buf.m_130258_();
            int active = buf.m_130242_();
            boolean ready = buf.readBoolean();
            int handCount = buf.m_130242_();
            List<HandView> hands = new ArrayList<>(handCount);
            for (int k = 0; k < handCount; k++) {
                int cc = buf.m_130242_();
                List<Integer> cards = new ArrayList<>(cc);
                for (int j = 0; j < cc; j++) cards.add((int) buf.readByte());
                // Java evaluates constructor arguments left to right, so this order must mirror
                // encode: bet, doubled, fromSplit, outcome, payout, total, soft, blackjack.
                hands.add(new HandView(cards, buf.m_130258_(), buf.readBoolean(), buf.readBoolean(),
                        buf.m_130242_() - 1, buf.m_130258_(), buf.m_130242_(),
                        buf.readBoolean(), buf.readBoolean()));
            }
            seats.add(new SeatView(true, name, pending, insurance, insurancePayout, active, ready, hands));
        }
        int shoeRemaining = buf.m_130242_();
        int betting = buf.m_130242_();
        int ready = buf.m_130242_();
        long balance = buf.m_130258_();
        int notice = buf.m_130242_();
        return new ClientboundBlackjackPacket(phase, timer, span, turn, viewer, dealer, hidden,
                dealerTotal, seats, shoeRemaining, betting, ready, balance, notice);
    }

    /**
     * Clamps the raw ordinal into range instead of throwing: a phase below zero maps to the first
     * constant, and one past the end maps to the last.
     */
    public BlackjackTable.Phase phaseEnum() {
        BlackjackTable.Phase[] all = BlackjackTable.Phase.values();
        return all[Math.max(0, Math.min(all.length - 1, phase))];
    }
}

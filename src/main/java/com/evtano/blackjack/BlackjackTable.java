package com.evtano.blackjack;

import com.evtano.poker.Card;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

/**
 * Game logic for one blackjack table. All randomness comes from the
 * {@link Random} handed in, so a whole hand can be replayed with a seeded
 * {@code Random}.
 *
 * <p>Flow: {@link #startRound()} collects the bets seats queued up during
 * BETTING and deals. If the dealer shows an ace the table detours through
 * {@link Phase#INSURANCE}; once that closes (or is skipped) seats act in turn,
 * each seat's {@link BlackjackHand hands} one at a time. When the last hand
 * resolves, the dealer draws and every hand settles against it, and the phase
 * settles. {@link #nextRound()} clears the round, keeping the seats, for the
 * next round.
 */
public final class BlackjackTable {

    public static final int SEATS = 7;

    /** Blackjack pays 3:2. */
    public static final long BLACKJACK_PAYS_NUM = 3;
    public static final long BLACKJACK_PAYS_DEN = 2;
    /** Insurance pays 2:1 when it covers a dealer blackjack. */
    public static final long INSURANCE_PAYS = 2;
    /** The dealer hits to this total and stands on all 17s. */
    public static final int DEALER_STANDS_ON = 17;
    /** Most splits a seat may make in one round. */
    public static final int MAX_SPLITS = 3;

    public enum Phase { BETTING, DEALING, INSURANCE, PLAYER_TURNS, DEALER_TURN, SETTLED }

    public enum Action { HIT, STAND, DOUBLE, SPLIT }

    /** A seated player. {@code hands} is empty while they wait out a round; a
     *  seat can sit down mid-round without a hand and pick one up next deal. */
    public static final class Seat {
        public final UUID player;
        public final String name;
        /** Bet the seat stakes on the next deal. Set during BETTING, zeroed at deal. */
        public long pendingBet;
        /** The seat's live hands — one, unless it has split. */
        public final List<BlackjackHand> hands = new ArrayList<>(4);
        /** Index into {@link #hands} of the hand currently acting. */
        public int activeHand;
        /** Insurance bet on the dealer's ace, 0 if not taken. */
        public long insurance;
        /** Insurance payout once settled (includes the returned stake). */
        public long insurancePayout;
        public int splits;
        /** The seat's stake is locked in — set when it confirms the bet during
         *  {@link Phase#BETTING}. Pushing or popping a chip clears the flag. */
        public boolean ready;
        /** The exact wagers that built {@link #pendingBet}, in push order, so a
         *  single wager can be pulled back off the stack. Cleared when the bet
         *  is fully taken (dealt, cleared, or reset). */
        public final List<Long> chips = new ArrayList<>(8);
        /** Stake of the seat's most recently dealt round. Survives
         *  {@link BlackjackTable#nextRound()} but not standing up. */
        public long lastRoundBet;

        Seat(UUID player, String name) {
            this.player = player;
            this.name = name;
        }

        /** Whether the seat has been dealt into the current round. */
        public boolean inRound() {
            return !hands.isEmpty();
        }

        /** Total amount the seat has staked this round across all hands. Zero
         *  for a seat still waiting out a round. */
        public long totalBet() {
            long sum = 0;
            for (BlackjackHand h : hands) sum += h.bet;
            return sum;
        }

        /** Total the seat collects once settled, all hands plus insurance. */
        public long totalPayout() {
            long sum = insurancePayout;
            for (BlackjackHand h : hands) sum += h.payout;
            return sum;
        }
    }

    private final Seat[] seats = new Seat[SEATS];
    private final BlackjackShoe shoe;
    public final BlackjackHand dealer = new BlackjackHand(0);

    /** True while the dealer's hole card is face down. */
    private boolean holeCardHidden = true;
    private Phase phase = Phase.BETTING;
    /** Seat index whose turn it is, or -1 outside PLAYER_TURNS. */
    private int turnSeat = -1;
    private int roundsPlayed;

    public BlackjackTable(Random random) {
        this.shoe = new BlackjackShoe(random);
    }

    public Seat seat(int seatIndex) {
        return seatIndex >= 0 && seatIndex < SEATS ? seats[seatIndex] : null;
    }

    public Phase phase() { return phase; }
    public int turnSeat() { return turnSeat; }
    public BlackjackShoe shoe() { return shoe; }
    public int roundsPlayed() { return roundsPlayed; }
    public boolean holeCardHidden() { return holeCardHidden; }

    /** The dealer's single face-up card, or null before the opening deal. */
    public Card dealerUpCard() {
        return dealer.cards.isEmpty() ? null : dealer.cards.get(0);
    }

    // ----- seating -----------------------------------------------------------

    public boolean sit(int seatIndex, UUID player, String name) {
        // An out-of-range index or an occupied seat is refused without changing anything.
        if (seatIndex < 0 || seatIndex >= SEATS || seats[seatIndex] != null) return false;
        // A player may hold only one seat at a table.
        if (seatOf(player) >= 0) return false;
        seats[seatIndex] = new Seat(player, name);
        return true;
    }

    public int seatOf(UUID player) {
        for (int i = 0; i < SEATS; i++) {
            if (seats[i] != null && seats[i].player.equals(player)) return i;
        }
        return -1;
    }

    /**
     * Removes the seat. Only the bet still pending for the next deal is
     * returned; stakes already dealt into a hand are lost with the seat.
     *
     * @return the stake to refund the player, 0 if there isn't one to return
     */
    public long stand(int seatIndex) {
        Seat seat = seat(seatIndex);
        if (seat == null) return 0;
        // Only the undealt stake comes back. Hands already dealt leave the table with the seat.
        long back = seat.pendingBet;
        seats[seatIndex] = null;
        // The seat whose turn it was is gone: the turn moves on, so the table keeps running.
        if (phase == Phase.PLAYER_TURNS && seatIndex == turnSeat) advanceTurn();
        return back;
    }

    public int occupied() {
        int n = 0;
        for (Seat s : seats) if (s != null) n++;
        return n;
    }

    // ----- ready -------------------------------------------------------------

    /**
     * Lock in {@code seatIndex}'s stake for the upcoming deal. Returns true
     * once <em>every</em> staked seat is then ready. A spectator (null seat /
     * no bet) cannot ready.
     *
     * @param seatIndex the readying seat
     * @return true if the seat was readied and all seats are now ready
     */
    public boolean markReady(int seatIndex) {
        Seat seat = seat(seatIndex);
        // A seat with no stake cannot ready, and readying is only accepted while bets are open.
        if (phase != Phase.BETTING || seat == null || seat.pendingBet <= 0) return false;
        seat.ready = true;
        return allReady();
    }

    /** True when at least one seat has staked and every staked seat is ready. */
    public boolean allReady() {
        int withBet = 0;
        for (Seat seat : seats) {
            if (seat == null || seat.pendingBet <= 0) continue;
            withBet++;
            // Seats without a stake are skipped above, so spectators never hold up the deal.
            if (!seat.ready) return false;      // a staked seat still hasn't locked in
        }
        // Requiring at least one staked seat stops an empty or all-spectator table from counting
        // as ready.
        return withBet > 0;
    }

    /** How many staked seats have locked in. */
    public int readyCount() {
        int n = 0;
        for (Seat seat : seats) {
            if (seat != null && seat.pendingBet > 0 && seat.ready) n++;
        }
        return n;
    }

    /** How many seats are staked for the upcoming deal. */
    public int bettingCount() {
        int n = 0;
        for (Seat seat : seats) {
            if (seat != null && seat.pendingBet > 0) n++;
        }
        return n;
    }

    // ----- betting -----------------------------------------------------------

    /** Queues a bet for the next round. Allowed any time before the deal, so a
     *  seat can raise or lower its stake without standing up. Returns false and
     *  leaves the stake unchanged mid-hand. */
    public boolean placeBet(int seatIndex, long amount) {
        if (phase != Phase.BETTING) return false;
        Seat seat = seat(seatIndex);
        if (seat == null || amount <= 0) return false;
        // This overwrites the stake outright, so the chip stack no longer describes it and the
        // seat must ready again.
        seat.pendingBet = amount;
        seat.chips.clear();
        seat.ready = false;
        return true;
    }

    /** Add one {@code chip} to the seat's stake and record it on the chip stack.
     *  Allowed only during BETTING, like {@link #placeBet}. */
    public boolean pushChip(int seatIndex, long chip) {
        if (phase != Phase.BETTING) return false;
        Seat seat = seat(seatIndex);
        if (seat == null || chip <= 0) return false;
        seat.chips.add(chip);
        seat.pendingBet += chip;
        // Any stake change drops readiness, so allReady cannot fire on a stake the seat has not
        // reconfirmed.
        seat.ready = false;                     // changing the stake un-readies
        return true;
    }

    /** Pull the most recently pushed wager back off the stack. Returns the
     *  pulled amount, or 0 if there is nothing to pull. */
    public long popChip(int seatIndex) {
        if (phase != Phase.BETTING) return 0;
        Seat seat = seat(seatIndex);
        if (seat == null || seat.chips.isEmpty()) return 0;
        long chip = seat.chips.remove(seat.chips.size() - 1);
        // The clamp keeps the stake from going negative when pendingBet was set through placeBet
        // rather than built from chips.
        seat.pendingBet = Math.max(0, seat.pendingBet - chip);
        seat.ready = false;
        return chip;
    }

    /** Pull the whole stake back, zeroing the chip stack. Returns the amount
     *  removed. Allowed only during BETTING. */
    public long clearBet(int seatIndex) {
        Seat seat = seat(seatIndex);
        if (seat == null || phase != Phase.BETTING) return 0;
        long back = seat.pendingBet;
        seat.pendingBet = 0;
        seat.chips.clear();
        return back;
    }

    // ----- dealing -----------------------------------------------------------

    /**
     * Deals a new round from the seats that staked a bet. Seats with no bet sit
     * this round out. Returns false — and deals nothing — in any phase but
     * BETTING, or when nobody has bet.
     */
    public boolean startRound() {
        if (phase != Phase.BETTING) return false;
        // Clear any hands left over from an earlier round before collecting bets.
        for (Seat seat : seats) {
            if (seat != null && !seat.hands.isEmpty()) {
                seat.hands.clear();
                seat.activeHand = 0;
                seat.splits = 0;
                seat.insurance = 0;
                seat.insurancePayout = 0;
            }
        }
        List<Seat> playing = new ArrayList<>();
        for (Seat seat : seats) if (seat != null && seat.pendingBet > 0) playing.add(seat);
        // With no stakes, no cards are drawn and the phase stays BETTING.
        if (playing.isEmpty()) return false;

        // Reshuffle when the shoe asks for it.
        if (shoe.needsShuffle()) shoe.shuffle();
        dealer.cards.clear();
        dealer.outcome = null;
        dealer.payout = 0;
        holeCardHidden = true;

        for (Seat seat : playing) {
            seat.hands.clear();
            seat.activeHand = 0;
            seat.insurance = 0;
            seat.insurancePayout = 0;
            seat.splits = 0;
            // The deal locks the wagers in: the stake is remembered as
            // lastRoundBet, the readiness is spent, and the chip stack resets
            // for the next round's pushes.
            seat.ready = false;
            // The stake is recorded before pendingBet is zeroed below, so the last bet stays
            // available after the round.
            seat.lastRoundBet = seat.pendingBet;
            seat.chips.clear();
            BlackjackHand hand = new BlackjackHand(seat.pendingBet);
            seat.hands.add(hand);
            seat.pendingBet = 0;
        }

        phase = Phase.DEALING;
        // The deal is two passes: every seat's first card, then every seat's
        // second, with the dealer up-card between — the order a real shoe deals.
        for (Seat seat : playing) seat.hands.get(0).cards.add(shoe.draw());
        dealer.cards.add(shoe.draw());
        for (Seat seat : playing) seat.hands.get(0).cards.add(shoe.draw());
        // The dealer's second card is the hole card, hidden until the dealer turn or a dealer
        // blackjack.
        dealer.cards.add(shoe.draw());   // hole card, dealt face down

        // Rank 14 is the ace here, the same test the split logic uses. Only an ace up-card opens
        // the insurance window.
        if (dealerUpCard() != null && dealerUpCard().rank() == 14) {
            phase = Phase.INSURANCE;
        } else {
            beginPlayerTurns();
        }
        return true;
    }

    /**
     * Takes insurance for {@code seatIndex} at up to half its main bet. Only
     * offered while the dealer shows an ace. Returns the amount taken.
     */
    public long takeInsurance(int seatIndex, long amount) {
        if (phase != Phase.INSURANCE) return 0;
        Seat seat = seat(seatIndex);
        // Insurance is taken once per seat, and only by seats dealt into this round.
        if (seat == null || !seat.inRound() || seat.insurance > 0 || amount <= 0) return 0;
        // Integer division rounds the cap down. A bet of 5 allows at most 2 in insurance, and a
        // bet of 1 allows none, because the amount taken is then 0.
        long max = seat.hands.get(0).bet / 2;
        long taken = Math.min(amount, max);
        seat.insurance = taken;
        return taken;
    }

    /** Closes the insurance window: settles side bets off a dealer blackjack and
     *  moves either to play, or to settlement if the dealer had the natural. */
    public void closeInsurance() {
        // Outside the insurance window this is a no-op, so calling it twice cannot settle twice.
        if (phase != Phase.INSURANCE) return;
        boolean dealerBJ = dealer.isBlackjack();
        for (Seat seat : seats) {
            if (seat == null || !seat.inRound() || seat.insurance <= 0) continue;
            // Insurance pays 2:1 plus returns the stake.
            seat.insurancePayout = dealerBJ ? seat.insurance * (INSURANCE_PAYS + 1) : 0;
        }
        if (dealerBJ) {
            // The hand is over — no turns to play.
            holeCardHidden = false;
            settle();
        } else {
            beginPlayerTurns();
        }
    }

    private void beginPlayerTurns() {
        phase = Phase.PLAYER_TURNS;
        // Naturals stand themselves — a blackjack has nothing left to decide.
        for (Seat seat : seats) {
            if (seat == null || !seat.inRound()) continue;
            // Naturals are marked finished before the turn scan, so advanceTurn skips them and a
            // table of all naturals goes straight to the dealer.
            for (BlackjackHand hand : seat.hands) if (hand.isBlackjack()) hand.finished = true;
        }
        turnSeat = -1;
        advanceTurn();
    }

    /** Moves {@link #turnSeat} to the next seat with a live hand, or to the
     *  dealer once every hand is resolved. */
    private void advanceTurn() {
        // Starting from max(0, turnSeat) turns the initial -1 into seat 0 and otherwise resumes at
        // the current seat. The current seat can still have hands left after a split or a skipped
        // natural.
        for (int i = Math.max(0, turnSeat); i < SEATS; i++) {
            Seat seat = seats[i];
            if (seat == null || !seat.inRound()) continue;
            while (seat.activeHand < seat.hands.size()
                    && !seat.hands.get(seat.activeHand).isActive()) {
                seat.activeHand++;
            }
            if (seat.activeHand < seat.hands.size()) {
                turnSeat = i;
                return;
            }
        }
        turnSeat = -1;
        dealerTurn();
    }

    // ----- player action -----------------------------------------------------

    public BlackjackHand activeHand() {
        Seat seat = seat(turnSeat);
        return seat == null || seat.activeHand >= seat.hands.size()
                ? null : seat.hands.get(seat.activeHand);
    }

    /** Whether {@code seatIndex} may take {@code action} on its active hand. */
    public boolean canAct(int seatIndex, Action action) {
        // Only the seat whose turn it is may act, and only during PLAYER_TURNS.
        if (phase != Phase.PLAYER_TURNS || seatIndex != turnSeat) return false;
        Seat seat = seat(seatIndex);
        BlackjackHand hand = activeHand();
        if (seat == null || hand == null || !hand.isActive()) return false;
        return switch (action) {
            case HIT, STAND -> true;
            case DOUBLE -> hand.canDouble();
            // Splitting is capped per seat across all its hands, so one pair can become at most 4
            // hands.
            case SPLIT -> hand.canSplit() && seat.splits < MAX_SPLITS;
        };
    }

    /**
     * Performs {@code action} for {@code seatIndex}, returning the extra bet it
     * put on the table (double/split) so the host can debit the player's vault,
     * or -1 if the action was not allowed.
     */
    public long act(int seatIndex, Action action) {
        // A refused action returns -1 and leaves the hand, the shoe and the turn untouched.
        if (!canAct(seatIndex, action)) return -1;
        Seat seat = seat(seatIndex);
        BlackjackHand hand = activeHand();
        long extra = 0;
        switch (action) {
            case HIT -> {
                hand.cards.add(shoe.draw());
                if (hand.isBust()) {
                    hand.finished = true;
                    hand.outcome = BlackjackHand.Outcome.BUST;
                }
                // 21 plays itself out — there is no decision left to make on it.
                if (hand.total() == 21) hand.finished = true;
                advanceIfDone(seat);
            }
            case STAND -> {
                hand.finished = true;
                advanceIfDone(seat);
            }
            case DOUBLE -> {
                // Doubling adds exactly the current bet. The hand takes one card and closes
                // whether or not it busts.
                extra = hand.bet;
                hand.bet += extra;
                hand.doubled = true;
                hand.cards.add(shoe.draw());
                hand.finished = true;
                if (hand.isBust()) hand.outcome = BlackjackHand.Outcome.BUST;
                advanceIfDone(seat);
            }
            case SPLIT -> {
                extra = hand.bet;
                seat.splits++;
                // The new hand carries the same stake. The returned extra equals that bet, which
                // the host debits.
                BlackjackHand second = new BlackjackHand(hand.bet);
                second.fromSplit = true;
                hand.fromSplit = true;
                // Each split ace takes exactly one card and is then done.
                boolean aces = hand.cards.get(0).rank() == 14;
                // The pair's second card moves to the new hand, and each hand is then topped up to
                // two cards from the shoe.
                second.cards.add(hand.cards.remove(1));
                hand.cards.add(shoe.draw());
                second.cards.add(shoe.draw());
                // Inserted right after the active hand, so split hands are played in order before
                // the seat's later hands.
                seat.hands.add(seat.activeHand + 1, second);
                // Split aces are closed here before the 21 checks below, so they never get a
                // further hit.
                if (aces) {
                    hand.finished = true;
                    second.finished = true;
                }
                // A split hand that reaches 21 is done, like a dealt 21.
                if (hand.total() == 21) hand.finished = true;
                if (second.total() == 21) second.finished = true;
                advanceIfDone(seat);
            }
        }
        return extra;
    }

    /** If the active hand is resolved, steps to the seat's next hand and, when
     *  that seat has none left, advances the turn. */
    private void advanceIfDone(Seat seat) {
        // This skips every finished hand, including split hands closed at creation, such as split
        // aces.
        while (seat.activeHand < seat.hands.size() && !seat.hands.get(seat.activeHand).isActive()) {
            seat.activeHand++;
        }
        if (seat.activeHand >= seat.hands.size()) {
            // Step past the finished seat first, so the scan in advanceTurn starts at the next
            // index rather than rechecking this one.
            turnSeat++;
            advanceTurn();
        }
    }

    // ----- dealer & settlement ----------------------------------------------

    private void dealerTurn() {
        phase = Phase.DEALER_TURN;
        holeCardHidden = false;
        // The dealer only draws if someone is still live. If every hand busted
        // or blackjacked, no result depends on the dealer's draw.
        if (anyHandLive()) {
            while (dealer.total() < DEALER_STANDS_ON) dealer.cards.add(shoe.draw());
        }
        settle();
    }

    private boolean anyHandLive() {
        for (Seat seat : seats) {
            if (seat == null || !seat.inRound()) continue;
            for (BlackjackHand hand : seat.hands) if (!hand.isBust() && !hand.isBlackjack()) return true;
        }
        return false;
    }

    private void settle() {
        // Dealer values are read once, since the dealer's hand no longer changes during
        // settlement.
        boolean dealerBJ = dealer.isBlackjack();
        boolean dealerBust = dealer.isBust();
        int dealerTotal = dealer.total();
        for (Seat seat : seats) {
            if (seat == null || !seat.inRound()) continue;
            for (BlackjackHand hand : seat.hands) {
                if (hand.isBust()) {
                    hand.outcome = BlackjackHand.Outcome.BUST;
                    hand.payout = 0;
                } else if (hand.isBlackjack() && !dealerBJ) {
                    hand.outcome = BlackjackHand.Outcome.BLACKJACK;
                    // 3:2 pays the stake plus 1.5x, rounded up.
                    long win = (hand.bet * BLACKJACK_PAYS_NUM + BLACKJACK_PAYS_DEN - 1) / BLACKJACK_PAYS_DEN;
                    hand.payout = hand.bet + win;
                } else if (hand.isBlackjack()) {
                    hand.outcome = BlackjackHand.Outcome.PUSH;
                    hand.payout = hand.bet;
                } else if (dealerBJ) {
                    hand.outcome = BlackjackHand.Outcome.LOSE;
                    hand.payout = 0;
                } else if (dealerBust || hand.total() > dealerTotal) {
                    hand.outcome = BlackjackHand.Outcome.WIN;
                    // The payout includes the returned stake, so an even-money win is twice the
                    // bet.
                    hand.payout = hand.bet * 2;
                } else if (hand.total() == dealerTotal) {
                    hand.outcome = BlackjackHand.Outcome.PUSH;
                    hand.payout = hand.bet;
                } else {
                    hand.outcome = BlackjackHand.Outcome.LOSE;
                    hand.payout = 0;
                }
            }
        }
        phase = Phase.SETTLED;
        turnSeat = -1;
        // Only settled rounds are counted. An abandoned round never passes through here.
        roundsPlayed++;
    }

    /**
     * Ends the round without settling it and clears the seats for the next
     * round.
     */
    public void abandon() {
        // Forcing SETTLED lets nextRound's guard pass, so a round in any phase is cleared without
        // payouts.
        phase = Phase.SETTLED;
        nextRound();
    }

    /**
     * Clears the finished round and returns the table to BETTING. No-op
     * outside SETTLED, since the dealt cards would be destroyed.
     */
    public void nextRound() {
        // Outside SETTLED this is a no-op, so live cards and stakes are never wiped mid-round.
        if (phase != Phase.SETTLED) return;
        for (Seat seat : seats) {
            if (seat == null) continue;
            // Everything of the round is cleared, not just the hands.
            seat.hands.clear();
            // A pending stake queued during the previous round is dropped here, along with its
            // chip stack.
            seat.pendingBet = 0;
            seat.insurance = 0;
            seat.insurancePayout = 0;
            seat.activeHand = 0;
            seat.splits = 0;
            seat.chips.clear();         // the chip stack belongs to the hand it built
        }
        dealer.cards.clear();
        dealer.outcome = null;
        // The dealer's hand and hole card reset here. lastRoundBet is left as it is.
        holeCardHidden = true;
        phase = Phase.BETTING;
    }
}

package com.evtano.poker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.UUID;

/**
 * Der <b>Zustand</b> eines sechssitzigen No-Limit-Hold'em-Tischs, mit den
 * Zügen darauf.
 *
 * <p>Die Klasse ist nicht threadsicher.</p>
 */
public final class PokerTable {

    /** Sessel an einem sechssitzigen Tisch. */
    public static final int SEATS = 6;

    public enum Street { IDLE, PREFLOP, FLOP, TURN, RIVER, SHOWDOWN }

    public enum Act { NONE, SMALL_BLIND, BIG_BLIND, FOLD, CHECK, CALL, BET, RAISE, ALL_IN, WIN }

    /** Ein Sessel: Wer sitzt da und was liegt vor ihm? */
    public static final class Seat {
        public final List<Card> hole = new ArrayList<>(2);
        public final boolean bot;
        /** Name, unter dem wir ihn wiedererkennen. */
        public final String name;
        public final UUID player;
        public long stack;
        /** Einsatz in der aktuellen Setzrunde. */
        public long bet;
        /** Was in dieser Hand schon auf dem Tisch liegt — für die Seitentöpfe. */
        public long committed;
        public boolean folded;
        public boolean allIn;
        /** Hat er seit dem letzten erhöhenden Einsatz etwas unternommen? */
        public boolean acted;
        /** Was er in dieser Setzrunde getan hat. */
        public Act lastAct = Act.NONE;
        /** Ist er in dieser Hand auf mindestens einem der Gewinntöpfe? */
        public boolean winner;
        /** Sein Gesichtsbild am Tisch. */
        public int face = -1;
        /** Bester Fünf-Karten-Wert dieser Hand — nur am Ende. */
        public int[] score;
        /** Gewinn (positiv) oder Verlust (negativ) der letzten Hand. */
        public long lastResult;
        /** Wie viele Hände er schon mitgespielt hat. */
        public int handsPlayed;

        Seat(String name, boolean bot, UUID player, long stack) {
            this.name = name;
            this.bot = bot;
            this.player = player;
            this.stack = stack;
        }
    }

    private final Seat[] seats = new Seat[SEATS];
    private final List<Card> board = new ArrayList<>(5);

    private final SelfImage selfImage = new SelfImage();

    private final HandPlan handPlan = new HandPlan();
    private final BluffBalance bluffBalance = new BluffBalance();
    public SelfImage selfImage() { return selfImage; }
    public HandPlan handPlan() { return handPlan; }
    public BluffBalance bluffBalance() { return bluffBalance; }
    private int[] deck = new int[Card.COUNT];
    private int dealt;

    private final Random random;
    private final long smallBlind;
    private final long bigBlind;

    private Street street = Street.IDLE;
    private int dealer = 0;
    private int sbSeat = -1;
    private int bbSeat = -1;

    // ---- Hände-Logbuch ----

    /** Erhöhende Einsätze und alle gezählten Aktionen je Sessel, mit jeder Hand gealtert. */
    private final int[] aggressiveActs = new int[SEATS];
    private final int[] actsSeen = new int[SEATS];

    /** Wo der kleine Blind liegt. */
    public int smallBlindSeat() { return sbSeat; }
    /** Wo der große Blind liegt. */
    public int bigBlindSeat() { return bbSeat; }
    private int toAct = -1;

    private long currentBet;
    /** Wie weit der letzte voll erkannte Einsatz über den vorigen hinausging. */
    private long minRaise;
    private boolean running;
    private List<SidePots.Pot> lastPots = List.of();

    public PokerTable(long smallBlind, long bigBlind, Random random) {
        this.smallBlind = smallBlind;
        this.bigBlind = bigBlind;
        this.random = random;
    }

    // ---- Abfragen ---------------------------------------------------------

    public Seat seat(int i) { return seats[i]; }
    public boolean running() { return running; }
    public Street street() { return street; }
    public int dealer() { return dealer; }
    public int toAct() { return toAct; }
    /** Der höchste Einsatz gerade auf dem Tisch zum Mitgehen. */
    public long currentBet() { return currentBet; }
    /** Wie weit der nächste vollwertige Einsatz darüber liegen muss. */
    public long minRaise() { return minRaise; }
    public long smallBlind() { return smallBlind; }
    public long bigBlind() { return bigBlind; }
    public List<Card> board() { return List.copyOf(board); }

    /**
     * Zeigt offen liegende Bretter. Greift nur, solange nicht gespielt wird.
     */
    public void zeigeBoard(List<Card> karten) {
        // The board can only be replaced between hands; during play this call does nothing.
        if (running) return;
        board.clear();
        if (karten != null) board.addAll(karten);
    }
    public List<SidePots.Pot> lastPots() { return lastPots; }

    public long pot() {
        long total = 0;
        for (Seat s : seats) if (s != null) total += s.committed;
        return total;
    }

    public int queued() { return queue.size(); }

    /** Wie viele Sessel besetzt sind. */
    public int occupied() {
        int n = 0;
        for (Seat s : seats) if (s != null) n++;
        return n;
    }

    /**
     * Eine unabhängige Kopie des Tisches, mit der man rechnen kann, ohne das
     * Original anzufassen. Die Warteschlange gehört nicht dazu.
     */
    public PokerTable schnappschuss() {
        // The copy uses a fixed seed, so its draws are repeatable but do not follow the original
        // deck order; the deck array itself is not copied.
        PokerTable copy = new PokerTable(smallBlind, bigBlind, new Random(4711L));
        copy.board.addAll(board);
        copy.shuffle();
        copy.dealt = dealt;
        copy.street = street;
        copy.dealer = dealer;
        copy.sbSeat = sbSeat;
        copy.bbSeat = bbSeat;
        copy.toAct = toAct;
        copy.currentBet = currentBet;
        copy.minRaise = minRaise;
        copy.running = running;
        copy.lastAggressor = lastAggressor;
        copy.streetRaises = streetRaises;
        copy.selfImage.uebernimm(selfImage);
        copy.handPlan.uebernimm(handPlan);
        copy.bluffBalance.uebernimm(bluffBalance);
        for (int i = 0; i < SEATS; i++) {
            copy.aggressiveActs[i] = aggressiveActs[i];
            copy.actsSeen[i] = actsSeen[i];
            copy.handRaises[i] = handRaises[i]; copy.preflopRaises[i] = preflopRaises[i];
            copy.handCalls[i] = handCalls[i]; copy.lastRaiseStreet[i] = lastRaiseStreet[i];
            copy.voluntary[i] = voluntary[i];
            System.arraycopy(raisedOnStreet[i], 0, copy.raisedOnStreet[i], 0, raisedOnStreet[i].length);
            Seat s = seats[i];
            if (s == null) continue;
            // Winner, score, face, lastResult and handsPlayed stay at defaults in the copy.
            Seat n = new Seat(s.name, s.bot, s.player, s.stack);
            n.bet = s.bet;
            n.committed = s.committed;
            n.folded = s.folded;
            n.allIn = s.allIn;
            n.acted = s.acted;
            n.lastAct = s.lastAct;
            n.hole.addAll(s.hole);
            copy.seats[i] = n;
        }
        return copy;
    }

    public int seatOf(UUID player) {
        for (int i = 0; i < SEATS; i++) if (seats[i] != null && player.equals(seats[i].player)) return i;
        return -1;
    }

    /** Der erste freie Sessel, oder -1. */
    public int freeSeat() {
        for (int i = 0; i < SEATS; i++) if (seats[i] == null) return i;
        return -1;
    }

    /** Was es kosten würde mitzugehen — gedeckelt am eigenen Stapel. */
    public long toCall(int i) {
        Seat s = seats[i];
        if (s == null) return 0;
        // Capped at the stack, so a short stack is asked for at most what it holds.
        return Math.min(currentBet - s.bet, s.stack);
    }

    // ---- Hinsetzen mitten in der Hand ------------------------------------
    //
    // Wer sich während einer laufenden Hand setzt, spielt nicht mit, sondern
    // landet in einer Warteschlange und übernimmt seinen Sessel erst, wenn
    // die Hand vorbei ist.

    /** Wer noch warten muss, und was er schon in den Taschen hat. */
    private record Waiting(int seat, String name, boolean bot, UUID player, long stack) { }

    private final List<Waiting> queue = new ArrayList<>();
    private int actionSeq;

    /**
     * Setzt einen Mitspieler hin.
     *
     * @return {@code true}, wenn er sofort Platz nahm, {@code false}, wenn er
     *         wartet, bis diese Hand vorbei ist — oder der Sessel schlicht
     *         schon belegt war.
     */
    public boolean sit(int i, String name, boolean bot, UUID player, long stack) {
        // A seat that is taken or reserved in the queue is refused, so two waiters cannot claim
        // the same seat.
        if (i < 0 || i >= SEATS || seats[i] != null) return false;
        // Reports false for an existing reservation, just like an occupied seat.
        if (isQueuedFor(i)) return false;
        if (running) {
            queue.add(new Waiting(i, name, bot, player, stack));
            return false;
        }
        seats[i] = new Seat(name, bot, player, stack);
        return true;
    }

    public boolean isQueuedFor(int seat) {
        for (Waiting w : queue) if (w.seat() == seat) return true;
        return false;
    }

    public boolean isQueued(UUID player) {
        for (Waiting w : queue) if (player.equals(w.player())) return true;
        return false;
    }

    /** Nimmt jemanden aus der Warteschlange und gibt den gelegten Stapel zurück. */
    public long unqueue(UUID player) {
        for (int k = 0; k < queue.size(); k++)
            if (player.equals(queue.get(k).player())) return queue.remove(k).stack();
        // Returns -1 when the player is not queued; a real stack here is never negative.
        return -1;
    }

    /**
     * Setzt alle, die warten, auf ihre Plätze — wenn die Hand vorbei ist.
     *
     * <p>Ist der gewünschte Sessel inzwischen belegt, nimmt er den ersten
     * freien; gibt es keinen, fällt er aus der Warteschlange.</p>
     *
     * @return wie viele neu dazugekommen sind.
     */
    public int seatWaiting() {
        if (running || queue.isEmpty()) return 0;
        int seated = 0;
        for (Iterator<Waiting> it = queue.iterator(); it.hasNext(); ) {
            Waiting w = it.next();
            // Each waiter leaves the queue whether or not a seat is found; with none free, the
            // entry is lost along with its stack.
            it.remove();
            if (seats[w.seat()] != null) {
                // Sein Sessel ist belegt: irgendeinen freien nehmen.
                int free = freeSeat();
                if (free < 0) continue;
                seats[free] = new Seat(w.name(), w.bot(), w.player(), w.stack());
            } else {
                seats[w.seat()] = new Seat(w.name(), w.bot(), w.player(), w.stack());
            }
            seated++;
        }
        return seated;
    }

    /** Steht auf und gibt den Stapel zurück (-1: kein Sessel, oder Hand läuft). */
    public long stand(int i) {
        if (i < 0 || i >= SEATS || seats[i] == null) return -1;
        Seat s = seats[i];
        // Wer nur zuschaut und pleite ist, darf auch mitten in der Hand
        // aufstehen.
        if (running && !nothingAtStake(s)) return -1;
        long stack = s.stack;
        seats[i] = null;
        return stack;
    }

    /**
     * Ob an dieser Hand für den Sessel nichts hängt: pleite, nicht dabei und
     * nichts gesetzt.
     */
    private boolean nothingAtStake(Seat s) {
        return s.stack == 0 && s.folded && !s.allIn && s.committed == 0;
    }

    public boolean isBot(int i) {
        return i >= 0 && i < SEATS && seats[i] != null && seats[i].bot;
    }

    /** Der letzte besetzte Sessel mit einem Bot, oder -1. */
    public int lastBotSeat() {
        for (int i = SEATS - 1; i >= 0; i--)
            if (seats[i] != null && seats[i].bot) return i;
        return -1;
    }

    // ---- Hand starten -----------------------------------------------------

    /**
     * Eröffnet eine neue Hand: Blinds, Hole-Cards, alles andere folgt in
     * {@link #advance()}.
     *
     * @return ob eine Hand begonnen wurde; {@code false} bei laufender Hand
     *         oder zu wenigen Stapeln
     */
    public boolean startHand() {
        if (running) return false;
        int playable = 0;
        for (Seat s : seats) if (s != null && s.stack > 0) playable++;
        // With fewer than two stacks no hand begins, and nothing of the previous hand is touched.
        if (playable < 2) return false;

        // Die gerade beendete Hand geht aufs Band.
        if (street == Street.SHOWDOWN) {
            SessionLog.handEndet(this);
            OpponentModel.beobachte(this);
        }

        selfImage.neueHand();
        handPlan.neueHand();

        for (Seat s : seats) {
            if (s == null) continue;
            s.hole.clear();
            s.bet = 0;
            s.committed = 0;
            // Wer pleite ist, spielt diese Hand nicht mit.
            s.folded = s.stack <= 0;
            s.allIn = false;
            s.acted = false;
            s.lastAct = Act.NONE;
            s.winner = false;
            s.score = null;
            if (s.stack > 0) s.handsPlayed++;
            s.lastResult = 0;
        }
        // Das Hand-Gedächtnis gilt nur für diese Hand.
        for (int i = 0; i < SEATS; i++) {
            handRaises[i] = 0;
            preflopRaises[i] = 0;
            handCalls[i] = 0;
            voluntary[i] = false;
            lastRaiseStreet[i] = -1;
            java.util.Arrays.fill(raisedOnStreet[i], false);
        }
        board.clear();
        lastPots = List.of();
        shuffle();

        street = Street.PREFLOP;
        streetRaises = 0;
        currentBet = 0;
        minRaise = bigBlind;
        running = true;

        // The dealer moves before the blinds are set, and only to seats with chips, so a busted
        // seat never gets the button.
        dealer = nextOccupied(dealer);
        SessionLog.handBeginnt(this);
        // Counted after startHand marked broke seats folded, so only seats with chips decide
        // heads-up play.
        boolean heads = playersInHand() == 2;
        // Die Aggressionswerte verblassen; der letzte Angreifer gilt nur für
        // die laufende Hand.
        ageAggression();
        lastAggressor = -1;
        // Heads-up the dealer posts the small blind and the other player the big blind; otherwise
        // the blinds follow the dealer.
        int sb = heads ? dealer : nextInHand(dealer);
        int bb = nextInHand(sb);
        sbSeat = sb;
        bbSeat = bb;
        postBlind(sb, smallBlind, Act.SMALL_BLIND);
        postBlind(bb, bigBlind, Act.BIG_BLIND);
        // Set after the blinds because a short big blind can post less than bigBlind, yet the bet
        // to call stays the full big blind.
        currentBet = bigBlind;

        // Zwei Runden durchs Geben, genau wie am echten Tisch.
        for (int round = 0; round < 2; round++) {
            for (int k = 0; k < SEATS; k++) {
                // Deals one card per round starting left of the dealer, two rounds, so each live
                // seat gets two hole cards.
                int i = (dealer + 1 + k) % SEATS;
                if (seats[i] == null || seats[i].folded) continue;
                seats[i].hole.add(draw());
            }
        }
        // Preflop action starts left of the big blind; heads-up that is the dealer, who posted the
        // small blind.
        toAct = nextToAct(bb);
        return true;
    }

    private void shuffle() {
        // Fisher–Yates shuffle of card indexes 0..51; dealt is the next index to draw.
        for (int i = 0; i < Card.COUNT; i++) deck[i] = i;
        for (int i = 51; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int t = deck[i];
            deck[i] = deck[j];
            deck[j] = t;
        }
        dealt = 0;
    }

    /**
     * Has no check against dealt reaching 52; one hand of at most six seats uses 12 hole plus 5
     * board cards.
     */
    private Card draw() { return Card.of(deck[dealt++]); }

    private void postBlind(int i, long amount, Act label) {
        Seat s = seats[i];
        // A blind larger than the stack is posted partially and the seat goes all-in.
        long put = Math.min(amount, s.stack);
        s.stack -= put;
        s.bet += put;
        s.committed += put;
        if (s.stack == 0) s.allIn = true;
        s.lastAct = label;
    }

    // ---- Platzhilfen ------------------------------------------------------

    private int playersInHand() {
        int n = 0;
        for (Seat s : seats) if (s != null && !s.folded) n++;
        return n;
    }

    private int playersWhoCanAct() {
        int n = 0;
        for (Seat s : seats) if (s != null && !s.folded && !s.allIn) n++;
        return n;
    }

    private int nextOccupied(int from) {
        for (int k = 1; k <= SEATS; k++) {
            int i = (from + k) % SEATS;
            if (seats[i] != null && seats[i].stack > 0) return i;
        }
        return from;
    }

    private int nextInHand(int from) {
        for (int k = 1; k <= SEATS; k++) {
            int i = (from + k) % SEATS;
            if (seats[i] != null && !seats[i].folded) return i;
        }
        return -1;
    }

    private int nextToAct(int from) {
        for (int k = 1; k <= SEATS; k++) {
            int i = (from + k) % SEATS;
            Seat s = seats[i];
            if (s != null && !s.folded && !s.allIn) return i;
        }
        return -1;
    }

    private boolean bettingDone() {
        // One remaining player or nobody left to act ends betting right away.
        if (playersInHand() <= 1) return true;
        if (playersWhoCanAct() == 0) return true; // alle all-in → durch mit den Karten
        for (Seat s : seats) {
            if (s == null || s.folded || s.allIn) continue;
            // A seat still able to act ends the round only after acting and matching currentBet.
            if (!s.acted || s.bet != currentBet) return false;
        }
        return true;
    }

    /** Ist Sessel {@code i} dran? */
    public boolean mayAct(int i) {
        return running && toAct == i && seats[i] != null && !seats[i].folded && !seats[i].allIn;
    }

    /** 0 früh, 1 mittel, 2 spät — nach den Spielern bis zum Button. */
    private int positionsklasse(int seat) {
        if (seat == dealer()) return 2;
        int nach = 0;
        for (int k = 1; k < SEATS; k++) {
            int q = (seat + k) % SEATS;
            // Counts live players up to the button, not past it; the button itself scores 2
            // (late).
            if (q == dealer()) break;
            Seat t = seats[q];
            if (t != null && !t.folded) nach++;
        }
        return nach >= 3 ? 0 : (nach >= 2 ? 1 : 2);
    }

    /**
     * Führt einen Zug aus. Der Aufrufer entscheidet, ob der Zug erlaubt ist —
     * diese Methode wehrt nur Regelbrüche ab (falsche Reihenfolge, Raise unter
     * der Mindesthöhe).
     */
    public boolean act(int i, Act action, long target) {
        if (!mayAct(i)) return false;
        Seat s = seats[i];
        long toCall = currentBet - s.bet;

        // Noch vor dem Zug mitzählen und protokollieren.
        noteAct(i, action);
        SessionLog.aktion(this, i, action, action == Act.CALL ? Math.min(toCall, s.stack) : target);

        // Das Gegnermodell lernt, wie er nach Setzrunde und Position entscheidet.
        if (s.name != null) {
            boolean eigenes = action == Act.BET || action == Act.RAISE || action == Act.ALL_IN
                    || action == Act.CALL;
            boolean angriff = action == Act.BET || action == Act.RAISE || action == Act.ALL_IN;
            // Stage from board size: 0 preflop, 1 flop, 2 turn, 3 river or showdown.
            int stage = board.isEmpty() ? 0 : (board.size() <= 3 ? 1 : (board.size() == 4 ? 2 : 3));
            OpponentModel.entscheidung(s.name, stage, positionsklasse(i), eigenes, angriff);
        }
        // Set before validation, so a rejected BET, RAISE or ALL_IN still marks this seat as last
        // aggressor.
        if (action == Act.BET || action == Act.RAISE || action == Act.ALL_IN) lastAggressor = i;

        switch (action) {
            case FOLD -> {
                s.folded = true;
                s.lastAct = Act.FOLD;
            }
            case CHECK -> {
                if (toCall > 0) return false;
                s.lastAct = Act.CHECK;
            }
            case CALL -> {
                if (toCall <= 0) return false;
                long put = Math.min(toCall, s.stack);
                s.stack -= put;
                s.bet += put;
                s.committed += put;
                if (s.stack == 0) {
                    s.allIn = true;
                    s.lastAct = Act.ALL_IN;
                } else {
                    s.lastAct = Act.CALL;
                }
            }
            case BET, RAISE, ALL_IN -> {
                long max = s.bet + s.stack;
                long want = Math.min(target, max);
                // Rejects a raise below currentBet + minRaise unless it uses the whole stack; an
                // all-in may always go short. Example: currentBet 100, minRaise 100, stack allows
                // 150, so target 150 is accepted as a short all-in.
                if (want < currentBet + minRaise && want < max) return false; // zu klein
                if (want <= currentBet && want < max) return false;
                long add = want - s.bet;
                if (add <= 0) return false;
                s.stack -= add;
                s.bet = want;
                s.committed += add;
                // Only a full raise resets minRaise to its own increment. Example: currentBet 100
                // raised to 350 gives minRaise 250, so the next full raise must reach at least
                // 600.
                boolean full = want >= currentBet + minRaise;
                if (full) minRaise = want - currentBet;
                // Max keeps currentBet from dropping when a short all-in ends below the current
                // bet.
                currentBet = Math.max(currentBet, want);
                if (s.stack == 0) {
                    s.allIn = true;
                    s.lastAct = Act.ALL_IN;
                } else {
                    s.lastAct = toCall > 0 ? Act.RAISE : Act.BET;
                }
                // Ein voller Raise öffnet die Runde neu, eine Kurzaktion nicht.
                if (full) for (Seat q : seats)
                    if (q != null && q != s && !q.folded && !q.allIn) q.acted = false;
            }
            default -> { return false; }
        }
        s.acted = true;
        noteAction(i, s.lastAct);
        toAct = nextToAct(i);
        return true;
    }

    /**
     * Schiebt die Hand weiter, sobald die Setzrunde durch ist.
     *
     * @return ob eine neue Setzrunde oder der Showdown erreicht wurde
     */
    public boolean advance() {
        if (!running) return false;
        if (playersInHand() <= 1) {
            showdown();
            return true;
        }
        if (!bettingDone()) {
            // Niemand am Zug, obwohl die Runde offen ist: neu suchen.
            if (toAct < 0) {
                // If no seat is marked to act while the round is open, search again from the
                // dealer; if none can act, move to the next street.
                toAct = nextToAct(dealer);
                if (toAct < 0) {
                    nextStreet();
                    return true;
                }
            }
            return false;
        }
        nextStreet();
        return true;
    }

    private int actionSeat = -1;
    private Act actionKind = Act.NONE;

    /** Zähler der ausgeführten Züge; dazu Sessel und Art des letzten. */
    public int actionSeq() { return actionSeq; }
    public int actionSeat() { return actionSeat; }
    public Act actionKind() { return actionKind; }

    private void noteAction(int seat, Act kind) {
        actionSeq++;
        actionSeat = seat;
        actionKind = kind;
    }

    /** Wer in dieser Hand zuletzt gesetzt oder erhöht hat, -1 für niemanden. */
    private int lastAggressor = -1;
    /** Erhöhende Einsätze je Sessel in dieser Hand. */
    private final int[] handRaises = new int[SEATS];

    public int handRaises(int seat) { return seat >= 0 && seat < SEATS ? handRaises[seat] : 0; }
    /** Wie viele Erhöhungen gab es auf der laufenden Setzrunde schon. */
    private int streetRaises;

    public int streetRaises() { return streetRaises; }
    private final int[] preflopRaises = new int[SEATS];

    public int preflopRaises(int seat) { return seat >= 0 && seat < SEATS ? preflopRaises[seat] : 0; }
    private final int[] handCalls = new int[SEATS];

    public int handCalls(int seat) { return seat >= 0 && seat < SEATS ? handCalls[seat] : 0; }
    /** War er freiwillig im Spiel? */
    private final boolean[] voluntary = new boolean[SEATS];

    public boolean voluntarilyIn(int seat) { return seat >= 0 && seat < SEATS && voluntary[seat]; }
    /** Auf welcher Setzrunde hat er zuletzt erhöht? Ordinalzahl von {@link Street}, -1=nie. */
    private final int[] lastRaiseStreet = new int[SEATS];

    public int lastRaiseStreet(int seat) { return seat >= 0 && seat < SEATS ? lastRaiseStreet[seat] : -1; }
    /** Auf wie vielen verschiedenen Setzrunden dieser Hand hat er schon erhöht? */
    private final boolean[][] raisedOnStreet = new boolean[SEATS][Street.values().length];

    public int streetsRaised(int seat) {
        if (seat < 0 || seat >= SEATS) return 0;
        int c = 0;
        for (boolean b : raisedOnStreet[seat]) if (b) c++;
        return c;
    }

    /** Wie viele spielen diese Hand noch mit? */
    public int liveSeats() {
        int n = 0;
        for (int i = 0; i < SEATS; i++) {
            Seat s = seats[i];
            // A folded seat, or one with no chips in front or behind, is not counted.
            if (s != null && !s.folded && s.stack + s.committed > 0) n++;
        }
        return n;
    }

    public int lastAggressor() { return lastAggressor; }

    private void noteAct(int seat, Act act) {
        if (seat < 0 || seat >= SEATS) return;
        if (act == Act.SMALL_BLIND || act == Act.BIG_BLIND || act == Act.NONE) return;
        actsSeen[seat]++;
        boolean aggressive = act == Act.BET || act == Act.RAISE || act == Act.ALL_IN;
        if (aggressive) aggressiveActs[seat]++;
        if (aggressive) {
            handRaises[seat]++;
            voluntary[seat] = true;
            lastRaiseStreet[seat] = street.ordinal();
            raisedOnStreet[seat][street.ordinal()] = true;
            if (street == Street.PREFLOP) preflopRaises[seat]++;
            streetRaises++;
        } else if (act == Act.CALL) {
            handCalls[seat]++;
            voluntary[seat] = true;
        }
    }

    /**
     * Welchen Anteil der Aktionen dieses Sessels waren erhöhende Einsätze.
     *
     * <p>Neutral 0.25, solange weniger als sechs Aktionen im Buch stehen.</p>
     */
    public double aggressionOf(int seat) {
        if (seat < 0 || seat >= SEATS) return 0.25;
        // Below six counted actions the neutral 0.25 is returned instead of a noisy ratio.
        if (actsSeen[seat] < 6) return 0.25;
        return (double) aggressiveActs[seat] / actsSeen[seat];
    }

    /** Lässt die Aggressionszähler mit jeder neuen Hand um ein Fünftel verblassen. */
    private void ageAggression() {
        for (int i = 0; i < SEATS; i++) {
            // Each hand scales both counters by 0.8 with rounding. Example: 10 actions become 8,
            // then 6, then 5; small counts stop shrinking at 2, since round(1.6) is 2.
            aggressiveActs[i] = (int) Math.round(aggressiveActs[i] * 0.8);
            actsSeen[i] = (int) Math.round(actsSeen[i] * 0.8);
        }
    }

    /** Rundet eine Setzrunde ab und gibt die nächsten Gemeinschaftskarten frei. */
    private void nextStreet() {
        for (Seat s : seats) if (s != null) {
            s.bet = 0;
            s.acted = false;
            // Die letzte Aktion gilt nur für eine Setzrunde; All-ins bleiben stehen.
            if (!s.folded && s.lastAct != Act.ALL_IN) s.lastAct = Act.NONE;
        }
        currentBet = 0;
        minRaise = bigBlind;
        switch (street) {
            case PREFLOP -> {
                street = Street.FLOP;
                streetRaises = 0;
                board.add(draw());
                board.add(draw());
                board.add(draw());
            }
            case FLOP -> {
                street = Street.TURN; streetRaises = 0; board.add(draw());
            }
            case TURN -> {
                street = Street.RIVER; streetRaises = 0; board.add(draw());
            }
            // From RIVER (or any other street) the hand goes to showdown instead of dealing.
            default -> { showdown(); return; }
        }
        toAct = nextToAct(dealer);
    }

    private void showdown() {
        street = Street.SHOWDOWN;
        while (board.size() < 5 && dealt < Card.COUNT) board.add(draw());

        long[] contributed = new long[SEATS];
        boolean[] live = new boolean[SEATS];
        for (int i = 0; i < SEATS; i++) {
            Seat s = seats[i];
            if (s == null) continue;
            contributed[i] = s.committed;
            live[i] = !s.folded;
            // Only live seats holding two cards get a score; others keep score null.
            if (live[i] && s.hole.size() == 2) {
                List<Card> all = new ArrayList<>(s.hole);
                all.addAll(board);
                s.score = HandEval.evaluate(all);
            }
        }
        lastPots = SidePots.build(contributed, live);
        long[] paid = new long[SEATS];
        boolean[] wonSomething = new boolean[SEATS];
        for (SidePots.Pot pot : lastPots) {
            List<Integer> winners = bestOf(pot.eligible());
            long[] share = SidePots.award(pot, winners, SEATS);
            for (int i = 0; i < SEATS; i++) {
                paid[i] += share[i];
                // Only a contested pot makes a seat a winner, so an uncalled bet returned to its
                // owner does not count.
                if (share[i] > 0 && pot.contested()) wonSomething[i] = true;
            }
        }
        for (int i = 0; i < SEATS; i++) {
            if (seats[i] == null) continue;
            // The net result of the hand is what was paid minus what was committed; committed is
            // cleared right after.
            seats[i].lastResult = paid[i] - contributed[i];
            seats[i].committed = 0;
            seats[i].bet = 0;
            if (paid[i] > 0) {
                seats[i].stack += paid[i];
                // Nur wer auf einem echten Topf stand, hat gewonnen. Einen Einsatz
                // zurück zu bekommen, den nur er liegen ließ, ist kein Sieg.
                if (wonSomething[i]) {
                    seats[i].winner = true;
                    seats[i].lastAct = Act.WIN;
                }
            }
        }
        running = false;
        toAct = -1;
    }

    /** Wer von den zum Topf Berechtigten den besten Wert hält. */
    private List<Integer> bestOf(List<Integer> eligible) {
        List<Integer> best = new ArrayList<>();
        int[] top = null;
        for (int i : eligible) {
            Seat s = seats[i];
            if (s == null || s.folded) continue;
            int[] score = s.score;
            // A seat with no score wins only when no scored seat came first; a later scored seat
            // replaces it.
            if (score == null) { if (best.isEmpty()) best.add(i); continue; }
            if (top == null || HandEval.compare(score, top) > 0) {
                top = score;
                best.clear();
                best.add(i);
            } else if (HandEval.compare(score, top) == 0) {
                best.add(i);
            }
        }
        return best;
    }

    /** Gewinnklasse des besten Blattes der letzten Hand, oder leer. */
    public String lastWinningCategory() {
        int[] best = null;
        for (Seat s : seats) {
            if (s != null && s.winner && s.score != null
                    && (best == null || HandEval.compare(s.score, best) > 0)) {
                best = s.score;
            }
        }
        return best == null ? "" : HandEval.categoryKey(best[0]);
    }

    @Override
    public String toString() {
        return "PokerTable{" + street + ", pot " + pot() + ", toAct " + toAct
                + ", board " + board + ", seats " + Arrays.toString(seats) + "}";
    }
}

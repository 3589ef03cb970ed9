package com.evtano.poker;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Wie spielt man selbst mit seiner Reichweite?
 *
 * Zieht Handpaare, die man mit der eigenen Einstiegsgrenze wohl spielen würde,
 * lässt den Bot probeweise damit entscheiden und zählt, wie oft er angreift und
 * wie oft davon mit echtem Wert.
 */
public final class OwnRange {

    private OwnRange() {}

    /** Stichprobengröße. */
    public static final int STICHPROBE = 48;

    /** Rollouts je Kandidatenhand. */
    public static final int ROLLOUTS_KANDIDAT = 200;

    /** Was sich aus der eigenen Reichweite ablesen lässt. */
    public record Bild(int geprueft, int aggressiv, int wert) {
        /** Anteil der geprüften Hände, mit denen man setzt oder erhöht. */
        public double aggressionsAnteil() {
            return geprueft == 0 ? 0 : aggressiv / (double) geprueft;
        }

        /** Anteil der Angriffshaende mit Equity unter 0.62. */
        public double bluffAnteil() {
            return aggressiv == 0 ? 0 : (aggressiv - wert) / (double) aggressiv;
        }

        /** Genug Angriffshaende gesehen, um daraus zu schliessen. */
        public boolean belastbar() {
            return aggressiv >= 6;
        }
    }

    /**
     * Setzt zufällige Handpaare aus den ungesehenen Karten probeweise als Karten des
     * Platzes ein und lässt den Bot ohne Folgen entscheiden. Die echten Karten werden
     * danach wiederhergestellt.
     */
    public static Bild bild(final PokerTable table, final int seat, final Random random) {
        final PokerTable.Seat s = table.seat(seat);
        if (s == null || s.hole.size() < 2) {
            return new Bild(0, 0, 0);
        }
        final boolean[] weg = new boolean[Card.COUNT];
        for (final Card c : s.hole) {
            // Only the seat's own cards and the board are excluded; other players' hole cards stay
            // in the candidate pool.
            weg[c.id()] = true;
        }
        for (final Card c : table.board()) {
            weg[c.id()] = true;
        }
        final int[] rest = new int[Card.COUNT];
        int n = 0;
        for (int id = 0; id < Card.COUNT; id++) {
            if (!weg[id]) {
                rest[n++] = id;
            }
        }
        if (n < 2) {
            return new Bild(0, 0, 0);
        }
        final double boden = eigenerBoden(table, seat);
        final List<Card> alt = new ArrayList<>(s.hole);
        int geprueft = 0;
        int aggressiv = 0;
        int wert = 0;
        int versuche = 0;
        try {
            // The attempt limit (384) ends the loop even if the floor rejects most pairs, so
            // geprueft can stay below STICHPROBE.
            while (geprueft < STICHPROBE && versuche++ < STICHPROBE * 8) {
                final int i = random.nextInt(n);
                final int j = random.nextInt(n);
                if (i == j) {
                    continue;
                }
                final Card a = Card.of(rest[i]);
                final Card b = Card.of(rest[j]);
                if (Equity.preflopStrength(a, b) < boden) {
                    continue;     // die Hand haette man wohl gar nicht gespielt
                }
                geprueft++;
                // The seat's hole list is mutated in place; the finally block puts the original
                // cards back even if decide throws.
                s.hole.clear();
                s.hole.add(a);
                s.hole.add(b);
                // The decision runs as a dry run, so HandPlan and OpponentModel record nothing
                // from these hypothetical hands.
                final PokerBot.Move m = DryRun.ohneFolgen(
                    () -> PokerBot.decide(table, seat, random));
                final boolean setzt = m.act() == PokerTable.Act.BET
                    || m.act() == PokerTable.Act.RAISE
                    || m.act() == PokerTable.Act.ALL_IN;
                if (!setzt) {
                    continue;
                }
                aggressiv++;
                final double eq = Equity.of(s.hole, table.board(), Math.max(1, table.liveSeats() - 1), 0.0, random);
                // The same 0.62 as the value threshold in HandPlan.
                if (eq >= 0.62) {
                    wert++;
                }
            }
        } finally {
            s.hole.clear();
            s.hole.addAll(alt);
        }
        return new Bild(geprueft, aggressiv, wert);
    }

    /** Mindest-Preflop-Stärke, ab der eine Kandidatenhand zur eigenen Reichweite zählt. */
    private static double eigenerBoden(final PokerTable table, final int seat) {
        final double roh = RangeRead.strengthOf(table, seat);
        final double ueber = roh - 0.38;
        // The same offset as in OpponentModel.einzelspektrum, but without a profile factor, and
        // capped at 0.50.
        return ueber <= 0 ? 0 : Math.min(0.50, ueber * 1.1);
    }
}

package com.evtano.poker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * Gewinnanteil einer Hand per Monte-Carlo-Ausspielen.
 *
 * <p>Das fehlende Brett und die Gegnerkarten werden {@link #ROLLOUTS} mal zufällig
 * ausgeteilt; Gegnerhände können eine Mindeststärke vor dem Flop verlangen.</p>
 */
public final class Equity {

    /** Durchgänge pro Berechnung. */
    public static final int ROLLOUTS = 2000;

    /** Höchstzahl der Neuziehungen pro Gegnerhand. */
    private static final int MAX_REDRAWS = 24;

    private Equity() {}

    /**
     * Alle Gegner mit derselben Mindeststärke.
     *
     * @param hole        die eigenen zwei Karten
     * @param board       bekannte Gemeinschaftskarten
     * @param opponents   Zahl der Gegner (mindestens einer wird gerechnet)
     * @param minOpponent Mindeststärke vor dem Flop für Gegnerhände; 0 = beliebig
     */
    public static double of(List<Card> hole, List<Card> board, int opponents, double minOpponent, Random random) {
        // Zero or negative opponent counts are raised to one.
        double[] alle = new double[Math.max(1, opponents)];
        Arrays.fill(alle, minOpponent);
        return of(hole, board, alle, random);
    }

    /**
     * Für jeden Gegner seine eigene Mindeststärke ({@code mins}).
     */
    public static double of(List<Card> hole, List<Card> board, double[] mins, Random random) {
        int opponents = mins == null ? 0 : mins.length;
        // Fewer than two hole cards yields 0; no opponents means a certain win.
        if (hole == null || hole.size() < 2) return 0;
        if (opponents <= 0) return 1;

        int boardSize = board == null ? 0 : board.size();
        boolean[] used = new boolean[Card.COUNT];
        for (Card c : hole) used[c.id()] = true;
        for (int i = 0; i < boardSize; i++) used[board.get(i).id()] = true;

        // Restdeck ohne die bekannten Karten
        int[] deck = new int[Card.COUNT];
        int deckSize = 0;
        for (int id = 0; id < Card.COUNT; id++) if (!used[id]) deck[deckSize++] = id;

        int needBoard = 5 - boardSize;
        int needCards = needBoard + opponents * 2;
        // With too many opponents for the remaining deck a neutral 0.5 is returned.
        if (needCards > deckSize) return 0.5; // nicht genug Karten übrig
        Card[] myCards = new Card[7];
        Card[] oppCards = new Card[7];
        ArrayList<Card> mine = new ArrayList<>(7);
        ArrayList<Card> theirs = new ArrayList<>(7);
        double won = 0;

        for (int run = 0; run < ROLLOUTS; run++) {
            // Fisher-Yates über die ersten needCards Stellen
            for (int i = 0; i < needCards; i++) {
                // Only the first needCards positions are shuffled; the deck stays a permutation,
                // so later runs start from a mixed order.
                int j = i + random.nextInt(deckSize - i);
                int tmp = deck[i]; deck[i] = deck[j]; deck[j] = tmp;
            }

            mine.clear();
            mine.addAll(hole);
            for (int i = 0; i < boardSize; i++) mine.add(board.get(i));
            for (int i = 0; i < needBoard; i++) mine.add(Card.of(deck[i]));
            int[] myScore = HandEval.evaluate(mine);

            boolean bestSoFar = true;
            int tied = 0;
            // Board cards occupy deck positions 0..needBoard-1; each opponent then takes the next
            // two.
            int at = needBoard;
            // Stops at the first opponent who beats us, since the run is lost anyway.
            for (int o = 0; o < opponents && bestSoFar; o++) {
                Card a = Card.of(deck[at]);
                Card b = Card.of(deck[at + 1]);
                // Gegnerhand neu ziehen, bis sie die Mindeststärke erreicht (höchstens MAX_REDRAWS Versuche)
                double meinMin = mins[o];
                int tries = 0;
                // Swaps only with positions from at onward, so the dealt board and earlier
                // opponents are never disturbed.
                while (meinMin > 0 && tries++ < MAX_REDRAWS && preflopStrength(a, b) < meinMin) {
                    int swapA = at + random.nextInt(deckSize - at);
                    int tmp = deck[at]; deck[at] = deck[swapA]; deck[swapA] = tmp;
                    // The second swap starts one past at so it cannot pull back the card just
                    // placed at position at.
                    int swapB = at + 1 + random.nextInt(deckSize - at - 1);
                    tmp = deck[at + 1]; deck[at + 1] = deck[swapB]; deck[swapB] = tmp;
                    a = Card.of(deck[at]);
                    b = Card.of(deck[at + 1]);
                }

                theirs.clear();
                theirs.add(a);
                theirs.add(b);
                for (int i = 0; i < boardSize; i++) theirs.add(board.get(i));
                for (int i = 0; i < needBoard; i++) theirs.add(Card.of(deck[i]));
                int cmp = HandEval.compare(myScore, HandEval.evaluate(theirs));
                if (cmp < 0) bestSoFar = false;
                else if (cmp == 0) tied++;
                at += 2;
            }
            // A tie shares the win among all tied hands: one tied opponent gives 1/2, two give 1/3.
            if (bestSoFar) won += 1.0 / (tied + 1);
        }
        return won / ROLLOUTS;
    }

    /**
     * Schnelle Punktbewertung zweier Startkarten vor dem Flop, normiert auf 0..1.
     * <p>Hohe Karten, gleiche Farbe und kleine Lücken bringen Punkte, Paare zählen doppelt.</p>
     */
    public static double preflopStrength(Card a, Card b) {
        int hi = Math.max(a.rank(), b.rank());
        int lo = Math.min(a.rank(), b.rank());

        double points;
        switch (hi) {
            case 14 -> points = 10;
            case 13 -> points = 8;
            case 12 -> points = 7;
            case 11 -> points = 6;
            default -> points = hi / 2.0;
        }

        if (hi == lo) {
            // Pairs score double with a floor of 5; e.g. pocket twos: 1 * 2 → 5.
            points = Math.max(5, points * 2);
        } else {
            if (a.suit() == b.suit()) points += 2;
            int gap = hi - lo - 1;
            if (gap == 1) points -= 1;
            else if (gap == 2) points -= 2;
            else if (gap == 3) points -= 4;
            else if (gap >= 4) points -= 5;
            // Connected or one-gap cards below queen-high get a bonus point.
            if (gap <= 1 && hi < 12) points += 1;
        }

        points = Math.max(-1.5, points);

        // Maps the point range -1.5..20 onto 0..1; pocket aces: (20 + 1.5) / 21.5 = 1.0.
        return Math.max(0, Math.min(1, (points + 1.5) / 21.5));
    }

    public static double preflopStrength(List<Card> hole) {
        // Missing or short hands score 0, and only the first two cards are used.
        if (hole == null || hole.size() < 2) return 0;
        return preflopStrength(hole.get(0), hole.get(1));
    }
}

package com.evtano.poker;

import java.util.List;

/**
 * Welche Züge hat das Blatt? Wie viele Karten machen es zur Farbe oder Straße?
 * Aus eigenen Karten + Tisch.
 */
public final class HandReading {

    /** Outs für Farbe und Straße und ob der Straßenzug beidseitig offen ist. */
    public record Draws(int flushOuts, int straightOuts, boolean openEnded) {
        public int outs() {
            return flushOuts + straightOuts;
        }

        /** Wahrscheinlichkeit, einen Out in den verbleibenden Straßen zu treffen. */
        public double chance(final int streetsLeft) {
            if (outs() <= 0 || streetsLeft <= 0) {
                return 0;
            }
            // Trefferchance je Karte bei 47 ungesehenen Karten, höchstens 1
            final double perCard = Math.min(1.0, outs() / 47.0);
            return 1.0 - Math.pow(1.0 - perCard, streetsLeft);
        }
    }

    private HandReading() {
    }

    /** Outs für das Blatt des Spielers auf dem aktuellen Board. */
    public static Draws read(final List<Card> hole,
                             final List<Card> board) {
        // With no board, or a full board, no draw is counted.
        if (board.isEmpty() || board.size() >= 5) {
            return new Draws(0, 0, false);
        }
        final boolean[][] seen = new boolean[4][15];
        final int[] suitCount = new int[4];
        final boolean[] present = new boolean[15];
        for (final var c : hole) {
            seen[c.suit()][c.rank()] = true;
            suitCount[c.suit()]++;
            present[c.rank()] = true;
        }
        for (final var c : board) {
            seen[c.suit()][c.rank()] = true;
            suitCount[c.suit()]++;
            present[c.rank()] = true;
        }
        // Farbzug: eine Farbe mit genau vier Karten - ihre restlichen Karten sind Outs
        int flushOuts = 0;
        for (int s = 0; s < 4; s++) {
            // Exactly four means a draw; five or more is already a flush and gives no outs.
            if (suitCount[s] == 4) {
                int left = 0;
                for (int r = 2; r <= 14; r++) {
                    if (!seen[s][r]) {
                        left++;
                    }
                }
                flushOuts = Math.max(flushOuts, left);
            }
        }
        // Straßenzug: jeden Rang prüfen, der das Blatt zur Straße machen würde
        int straightOuts = 0;
        boolean openEnded = false;
        // A made straight gives no straight outs, even if a higher straight could still be drawn.
        if (!madeStraight(present)) {
            int ranksThatFinishIt = 0;
            for (int r = 2; r <= 14; r++) {
                if (!present[r]) {
                    present[r] = true;
                    if (madeStraight(present)) {
                        ranksThatFinishIt++;
                    }
                    present[r] = false;
                }
            }
            // Two or more ranks that complete the straight count as open-ended, so a double
            // gutshot counts too.
            openEnded = ranksThatFinishIt >= 2;
            // Outs zählen: jede verbleibende Karte mit einem solchen Rang
            for (int r = 2; r <= 14; r++) {
                if (!present[r]) {
                    present[r] = true;
                    if (madeStraight(present)) {
                        // wie viele davon sind schon gesehen (auf dem Board oder im eigenen Blatt)?
                        int gone = 0;
                        for (int s = 0; s < 4; s++) {
                            if (seen[s][r]) {
                                gone++;
                            }
                        }
                        // Suited outs already counted as flush outs are counted here again; that
                        // is what the reduction below accounts for.
                        straightOuts += (4 - gone);
                    }
                    present[r] = false;
                }
            }
        }
        // Outs, die doppelt zählen (Farbe und Straße), nur einmal
        if (flushOuts > 0 && straightOuts > 0) {
            // A flat 2 is removed for the overlap, and it never goes below zero.
            straightOuts = Math.max(0, straightOuts - 2);
        }
        return new Draws(flushOuts, straightOuts, openEnded);
    }

    private static boolean madeStraight(final boolean[] present) {
        int run = 0;
        for (int r = 14; r >= 2; r--) {
            if (present[r]) {
                if (++run >= 5) {
                    return true;
                }
            } else {
                run = 0;
            }
        }
        return present[14] && present[2] && present[3] && present[4] && present[5];
    }

    /** Wie viele Spieler nach dem Sitz bis einschließlich Dealer noch handeln können. */
    public static int playersAfter(final PokerTable table, final int seat) {
        // Assumes six seats. The loop walks clockwise and stops at the dealer, so only those still
        // to act in this round are counted.
        final int n = PokerTable.SEATS;
        if (seat == table.dealer()) {
            return 0;
        }
        int after = 0;
        for (int k = 1; k <= n; k++) {
            final int i = (seat + k) % n;
            if (i == seat) {
                break;
            }
            final var s = table.seat(i);
            if (s != null && !s.folded && !s.allIn) {
                after++;
            }
            if (i == table.dealer()) {
                break;
            }
        }
        return after;
    }
}

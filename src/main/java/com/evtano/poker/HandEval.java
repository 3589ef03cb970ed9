package com.evtano.poker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Hand evaluator for Texas hold'em. Given five or more cards, returns the best
 * five-card hand as a totally orderable score.
 *
 * <p>The score is an {@code int[]}: {@code [category, tie-breaking ranks...]}. Categories run
 * {@link #HIGH_CARD} (0) up to {@link #ROYAL_FLUSH} (9). For the same category the
 * deeper ranks break ties - so comparing two scores element-wise (left to right,
 * with {@link #compare}) gives the real winner, including exact ties (split pot).
 */
public final class HandEval {

    public static final int HIGH_CARD = 0;
    public static final int PAIR = 1;
    public static final int TWO_PAIR = 2;
    public static final int TRIPS = 3;
    public static final int STRAIGHT = 4;
    public static final int FLUSH = 5;
    public static final int FULL_HOUSE = 6;
    public static final int QUADS = 7;
    public static final int STRAIGHT_FLUSH = 8;
    public static final int ROYAL_FLUSH = 9;

    /** Category keys for UI/logs (keys are translated by the caller). */
    private static final String[] KEYS = {
        "high_card", "pair", "two_pair", "trips", "straight",
        "flush", "full_house", "quads", "straight_flush", "royal_flush"
    };

    private HandEval() {}

    /** Category key ("pair", "full_house", …) for translation lookup. */
    public static String categoryKey(final int category) {
        return KEYS[category];
    }

    /** Best five-card hand from {@code cards} (expects >= 5). */
    public static int[] evaluate(final List<Card> cards) {
        if (cards.size() < 5) {
            throw new IllegalArgumentException("a hand needs at least five cards, got " + cards.size());
        }
        // Rank and suit histograms.
        final int[] rankCount = new int[15];    // index 2..14
        final int[] suitCount = new int[4];
        for (final Card c : cards) {
            rankCount[c.rank()]++;
            suitCount[c.suit()]++;
        }

        // Flush (if any suit has 5+).
        int flushSuit = -1;
        // With at most seven cards only one suit can reach five, so keeping the last match never
        // hides a second flush.
        for (int s = 0; s < 4; s++) {
            if (suitCount[s] >= 5) {
                flushSuit = s;
            }
        }
        if (flushSuit >= 0) {
            final boolean[] inSuit = new boolean[15];
            for (final Card c : cards) {
                if (c.suit() == flushSuit) {
                    inSuit[c.rank()] = true;
                }
            }
            // A straight flush must be checked on the flush suit's ranks alone; a straight and a
            // flush in different cards are only a flush.
            final int sfHigh = straightHigh(inSuit);
            if (sfHigh > 0) {
                // An ace-high straight flush is scored as ROYAL_FLUSH, so it never compares equal
                // to a king-high STRAIGHT_FLUSH.
                return new int[] {sfHigh == 14 ? ROYAL_FLUSH : STRAIGHT_FLUSH, sfHigh};
            }
        }

        // Quads / trips / pairs counts.
        final List<Integer> quads = new ArrayList<>();
        final List<Integer> trips = new ArrayList<>();
        final List<Integer> pairs = new ArrayList<>();
        // Scanning from ace down leaves each list in descending order, so get(0) is always the
        // highest group of that size.
        for (int r = 14; r >= 2; r--) {
            if (rankCount[r] == 4) {
                quads.add(r);
            } else if (rankCount[r] == 3) {
                trips.add(r);
            } else if (rankCount[r] == 2) {
                pairs.add(r);
            }
        }
        if (!quads.isEmpty()) {
            final int quad = quads.get(0);
            // The kicker may come from a pair or trips of another rank, since bestKickers only
            // looks at whether a rank is present.
            return new int[] {QUADS, quad, bestKickers(rankCount, 1, quad)[0]};
        }
        // Two sets also make a full house: the lower set supplies the pair.
        if (!trips.isEmpty() && (!pairs.isEmpty() || trips.size() > 1)) {
            final int set = trips.get(0);
            // With one set, two pairs and no second set, the higher pair is used; a second set
            // competes with the best pair, e.g. trips 9s and 4s plus a pair of 7s give 9s full of
            // 7s.
            final int pair = pairs.isEmpty() ? trips.get(1) : Math.max(pairs.get(0), trips.size() > 1 ? trips.get(1) : 0);
            return new int[] {FULL_HOUSE, set, pair};
        }
        // Flush is checked only after quads and full house, because both outrank it even when a
        // flush suit exists.
        if (flushSuit >= 0) {
            // Top five of the flush suit, descending.
            final int[] suited = new int[cards.size()];
            int n = 0;
            for (final Card c : cards) {
                if (c.suit() == flushSuit) {
                    suited[n++] = c.rank();
                }
            }
            // Sorted ascending, so the top five are read from the end; n is at least 5 because
            // flushSuit was found.
            final int[] top = Arrays.copyOf(suited, n);
            Arrays.sort(top);
            final int[] out = new int[6];
            out[0] = FLUSH;
            for (int i = 0; i < 5; i++) {
                out[1 + i] = top[n - 1 - i];
            }
            return out;
        }
        // Straight over all ranks present.
        final boolean[] present = new boolean[15];
        for (final Card c : cards) {
            present[c.rank()] = true;
        }
        final int straight = straightHigh(present);
        if (straight > 0) {
            return new int[] {STRAIGHT, straight};
        }
        // Trips is reached only without a second set or a pair; those cases already returned as a
        // full house.
        if (!trips.isEmpty()) {
            final int set = trips.get(0);
            final int[] k = bestKickers(rankCount, 2, set);
            return new int[] {TRIPS, set, k[0], k[1]};
        }
        if (pairs.size() >= 2) {
            final int high = pairs.get(0);
            final int low = pairs.get(1);
            // The fifth card may come from a third pair, e.g. pairs of K, 9 and 4 with a 2 give a
            // kicker of 4.
            return new int[] {TWO_PAIR, high, low, bestKickers(rankCount, 1, high, low)[0]};
        }
        if (pairs.size() == 1) {
            final int pair = pairs.get(0);
            final int[] k = bestKickers(rankCount, 3, pair);
            return new int[] {PAIR, pair, k[0], k[1], k[2]};
        }
        final int[] k = bestKickers(rankCount, 5);
        return new int[] {HIGH_CARD, k[0], k[1], k[2], k[3], k[4]};
    }

    /** Highest card of a straight among the ranks flagged in {@code present}, 0 if none. */
    private static int straightHigh(final boolean[] present) {
        int run = 0;
        for (int r = 14; r >= 2; r--) {
            if (present[r]) {
                if (++run >= 5) {
                    // The run started at r + 4 and has now reached five ranks, so that is the
                    // straight's high card.
                    return r + 4;
                }
            } else {
                run = 0;
            }
        }
        // The ace also counts low, but only after every higher straight has been ruled out, so a
        // 6-high straight beats the wheel.
        if (present[14] && present[2] && present[3] && present[4] && present[5]) {
            return 5; // wheel (A-2-3-4-5)
        }
        return 0;
    }

    /** Top {@code want} ranks from the histogram, skipping the listed fixed ranks. */
    private static int[] bestKickers(final int[] rankCount, final int want, final int... exclude) {
        final int[] out = new int[want];
        int n = 0;
        // The scan stops once want ranks are found; slots that stay unfilled remain 0.
        for (int r = 14; r >= 2 && n < want; r--) {
            if (rankCount[r] == 0) {
                continue;
            }
            boolean skip = false;
            for (final int e : exclude) {
                if (r == e) {
                    skip = true;
                    break;
                }
            }
            if (!skip) {
                out[n++] = r;
            }
        }
        return out;
    }

    /** Compares two scores: +1 if {@code a} wins, -1 if {@code b} wins, 0 on an exact tie. */
    public static int compare(final int[] a, final int[] b) {
        final int n = Math.max(a.length, b.length);
        for (int i = 0; i < n; i++) {
            // A missing entry counts as 0, so scores of different length can still be compared;
            // categories always differ in that case anyway.
            final int x = i < a.length ? a[i] : 0;
            final int y = i < b.length ? b[i] : 0;
            if (x != y) {
                return Integer.compare(x, y);
            }
        }
        return 0;
    }
}

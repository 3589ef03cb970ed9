package com.evtano.poker;

import java.util.List;

/**
 * Wie gefährlich ist das Brett?
 *
 * <p>Bewertet nur die Gemeinschaftskarten: mögliche Flushs und Straßen,
 * Paare auf dem Brett und hohe Karten.</p>
 */
public record BoardTexture(
        /** 0 = sicherstes Brett, 1 = gefährlichstes. */
        double danger,
        boolean flushPossible,
        boolean flushDrawy,
        boolean straightPossible,
        boolean paired,
        int highCards) {

    /**
     * Also returned for a null or empty board, so callers need no null check.
     */
    public static final BoardTexture PREFLOP = new BoardTexture(0, false, false, false, false, 0);

    public static BoardTexture read(List<Card> board) {
        if (board == null || board.isEmpty()) return PREFLOP;

        int[] suits = new int[4];
        // Indexed directly by rank 2..14; slots 0 and 1 stay unused.
        boolean[] rank = new boolean[15];
        int[] rankCount = new int[15];
        int high = 0;
        for (Card c : board) {
            suits[c.suit()]++;
            rank[c.rank()] = true;
            rankCount[c.rank()]++;
            if (c.rank() >= 11) high++;
        }

        int mostOfASuit = 0;
        for (int s : suits) mostOfASuit = Math.max(mostOfASuit, s);
        // ab drei einer Farbe ist ein Flush möglich; bei zwei lebt noch ein Draw
        boolean flushPossible = mostOfASuit >= 3;
        // A two-suit draw only counts while cards are still to come, i.e. fewer than five on the
        // board.
        boolean flushDrawy = mostOfASuit == 2 && board.size() < 5;

        boolean paired = false;
        int trips = 0;
        for (int r = 2; r <= 14; r++) {
            if (rankCount[r] >= 2) paired = true;
            if (rankCount[r] >= 3) trips++;
        }

        // Straße möglich, wenn zwei beliebige Ränge dazu fünf in Folge ergeben
        boolean straightPossible = false;
        // b starts at a, so single added ranks and already-made straights are covered as well.
        for (int a = 2; a <= 14 && !straightPossible; a++)
            for (int b = a; b <= 14; b++) {
                boolean had1 = rank[a], had2 = rank[b];
                rank[a] = true;
                rank[b] = true;
                boolean made = fiveInARow(rank);
                // Restores the array afterwards because the spread calculation below reads it.
                rank[a] = had1;
                rank[b] = had2;
                if (made) { straightPossible = true; break; }
            }
        // Spannweite der Ränge auf dem Brett
        int spread = 0;
        int lowest = 15, highest = 0;
        for (int r = 2; r <= 14; r++) if (rank[r]) { lowest = Math.min(lowest, r); highest = Math.max(highest, r); }
        if (highest > lowest) spread = highest - lowest;
        // A spread of 4 or less means every board rank fits within one five-card window.
        boolean connected = spread > 0 && spread <= 4;

        double danger = 0;
        // Example: three of a suit, open straight, one high card: 0.26 + 0.24 + 0.05 = 0.55.
        if (flushPossible) danger += mostOfASuit >= 4 ? 0.34 : 0.26;
        else if (flushDrawy) danger += 0.10;
        if (straightPossible) danger += connected ? 0.24 : 0.14;
        if (paired) danger += trips > 0 ? 0.22 : 0.14;
        danger += Math.min(0.12, high * 0.05);
        // A board with none of the draws or pairs only keeps half of its high-card danger.
        if (!flushPossible && !flushDrawy && !straightPossible && !paired)
            danger *= 0.5; // trockene Bretter: Gefahr halbieren
        danger = Math.min(1.0, danger);

        return new BoardTexture(danger, flushPossible, flushDrawy, straightPossible, paired, high);
    }

    private static boolean fiveInARow(boolean[] present) {
        int run = 0;
        for (int r = 14; r >= 2; r--) {
            if (present[r]) { if (++run >= 5) return true; }
            else run = 0;
        }
        // Checked separately because the loop treats the ace only as high.
        return present[14] && present[2] && present[3] && present[4] && present[5]; // Rad A-2-3-4-5
    }

    /**
     * Ein Brett passt zur Geschichte eines Raisers, wenn es mindestens eine hohe
     * Karte zeigt und kein Flush möglich ist.
     */
    public boolean fitsRaiserStory() {
        return highCards >= 1 && !flushPossible;
    }
}

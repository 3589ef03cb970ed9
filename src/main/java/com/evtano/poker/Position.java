package com.evtano.poker;

/**
 * Sitzposition relativ zum Button, mit den Stärkeschwellen zum Mitgehen und
 * Erhöhen.
 *
 * <p>Wer zuerst handeln muss, erfährt am wenigsten; wer zuletzt dran ist,
 * sieht alle Züge vor ihm.</p>
 */
public enum Position {

    EARLY(  0.40,  0.45),
    MIDDLE( 0.345, 0.385),
    LATE(   0.29,  0.30),
    /** Small oder Big Blind vor dem Flop. */
    BLIND(  0.29,  0.425);

    /** Stärke, ab der auf diesem Sitz mitgegangen wird. */
    public final double callLine;

    /** Stärke, ab der auf diesem Sitz erhöht wird. */
    public final double raiseLine;

    public static volatile double NACHLASS = 0.04;

    Position(double callLine, double raiseLine) {
        this.callLine = callLine;
        this.raiseLine = raiseLine;
    }

    /** Position des Sessels in der laufenden Setzrunde. */
    public static Position of(PokerTable table, int seat) {
        // The blind seats count as BLIND only preflop; after the flop they are placed by the
        // players after them.
        if (seat == table.smallBlindSeat() || seat == table.bigBlindSeat()) {
            if (table.street() == PokerTable.Street.PREFLOP) return BLIND;
        }
        int after = HandReading.playersAfter(table, seat);
        if (after >= 3) return EARLY;
        if (after >= 2) return MIDDLE;
        return LATE;
    }

    /** Wie spät der Sessel handelt, von 0 (früh) bis 1 (zuletzt). */
    public static double score(PokerTable table, int seat) {
        int after = HandReading.playersAfter(table, seat);
        int live = Math.max(2, table.liveSeats());
        // 0 for first to act, 1 for last. Example: 4 live seats with 1 after gives 1 - 1/3 ≈ 0.67;
        // live is at least 2 to keep the divisor nonzero.
        return Math.max(0, Math.min(1, 1.0 - after / (double) (live - 1)));
    }
}

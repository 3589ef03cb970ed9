package com.evtano.poker;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Was der Bot über einzelne Namen weiß: spielt der wirklich, oder bläst der immer?
 * Aus eigenem Spiel mitgezählt, nichts erfunden. Erst ab zwölf Beobachtungen
 * belastbar - davor bleibt das Bild neutral.
 */
public final class OpponentModel {

    /** Erst ab so vielen Beobachtungen wird ein Wert ungleich neutral angesetzt. */
    private static final int MIN_HAENDE = 12;

    /** Wert, der "wie allen anderen" bedeutet - kein Wissen, keine Einschränkung. */
    public static final double KEINE_EINSCHRAENKUNG = 0.0;

    /** Obergrenze der Einschränkung je Gegner. */
    private static final double DECKEL = 0.58;

    private OpponentModel() {
    }

    /** Was über einen Namen bisher mitgezählt wurde. */
    public record Profil(int haende, int eingaben, int angriffe) {
        /** Anteil der Hände, in die er freiwillig eingestiegen ist. */
        public double weite() {
            // Below twelve hands the neutral 0.5 is returned instead of the raw ratio.
            return haende < MIN_HAENDE ? 0.5 : eingaben / (double) haende;
        }

        /** Anteil der gespielten Hände, in denen er preflop erhöht hat. */
        public double aggression() {
            // The threshold here applies to voluntary entries, not to hands, so aggression stays
            // neutral for longer.
            return eingaben < MIN_HAENDE ? 0.5 : angriffe / (double) eingaben;
        }

        /** Genug Erfahrung, um danach zu handeln? */
        public boolean belastbar() {
            return haende >= MIN_HAENDE;
        }
    }

    /** Name -> Zählerfeld. */
    private static final Map<String, int[]> PROFILE = new ConcurrentHashMap<>();

    // 0=haende, 1=eingaben, 2=angriffe, 3..6 je Straße Angriffe,
    // 7..10 je Straße beobachtet, 11..13 Einstiege je Platz, 14..16 beobachtet je Platz
    private static final int FELDER = 17;

    public static Profil profil(final String name) {
        if (name == null) {
            return new Profil(0, 0, 0);
        }
        final int[] s = PROFILE.get(name);
        return s == null ? new Profil(0, 0, 0) : new Profil(s[0], s[1], s[2]);
    }

    private static void zaehle(final String name, final boolean eingestiegen, final boolean angegriffen) {
        if (name == null) {
            return;
        }
        if (DryRun.aktiv()) {
            return;
        }
        // The int[] values are updated without locking; the map only makes the creation of an
        // entry atomic.
        final int[] s = PROFILE.computeIfAbsent(name, k -> new int[FELDER]);
        s[0]++;
        if (eingestiegen) {
            s[1]++;
            if (angegriffen) {
                s[2]++;
            }
        }
    }

    /**
     * Zählt eine Entscheidung des Namens auf DIESER Straße - und ob sie ein Angriff
     * war - sowie ob er an seiner Platzgruppe eingestiegen ist.
     */
    public static void entscheidung(final String name, final int street, final int platz,
                                    final boolean eigenes, final boolean angriff) {
        if (name == null || street < 0 || street > 3) {
            return;
        }
        if (DryRun.aktiv()) {
            return;
        }
        final int[] s = PROFILE.computeIfAbsent(name, k -> new int[FELDER]);
        // Layout: counts of observed decisions per street sit at 7..10, and attacks per street at
        // 3..6.
        s[7 + street]++;
        if (angriff) {
            s[3 + street]++;
        }
        // und an der Sitzposition: wie weit greift er genau hier mit?
        if (platz >= 0 && platz <= 2) {
            s[14 + platz]++;
            if (eigenes) {
                s[11 + platz]++;
            }
        }
    }

    /**
     * Wie weit der Name an DIESER Platzgruppe mitgeht - unabhängig davon, wie weit
     * er es insgesamt tut. -1, solange zu wenig beobachtet.
     */
    public static double weiteAuf(final String name, final int platz) {
        if (name == null || platz < 0 || platz > 2) {
            return -1;
        }
        final int[] s = PROFILE.get(name);
        // The length check guards against arrays shorter than FELDER.
        if (s == null || s.length < FELDER || s[14 + platz] < MIN_HAENDE) {
            return -1;
        }
        return s[11 + platz] / (double) s[14 + platz];
    }

    /** Angriffsanteil des Namens auf dieser Straße; -1, solange zu wenig beobachtet. */
    public static double aggressionAuf(final String name, final int street) {
        if (name == null || street < 0 || street > 3) {
            return -1;
        }
        final int[] s = PROFILE.get(name);
        if (s == null || s.length < FELDER || s[7 + street] < MIN_HAENDE) {
            return -1;
        }
        return s[3 + street] / (double) s[7 + street];
    }

    /** Tisch einmal durchrechnen. Pro Hand reicht ein Aufruf. */
    public static void beobachte(final PokerTable table) {
        if (table == null) {
            return;
        }
        for (int i = 0; i < PokerTable.SEATS; i++) {
            final PokerTable.Seat s = table.seat(i);
            if (s == null || s.name == null) {
                continue;
            }
            // A blind posted without a call or raise does not count as a voluntary entry.
            final boolean eingestiegen = table.voluntarilyIn(i);
            final boolean angegriffen = table.preflopRaises(i) > 0;
            zaehle(s.name, eingestiegen, angegriffen);
        }
    }

    /**
     * Die Rangeneinschränkung pro lebendem Gegner: Was er wohl hält, nach dem, was er tut.
     * Ein loser Spieler bekommt ein breites Bild, ein enger ein enges.
     */
    public static double[] rangesFor(final PokerTable table, final int mySeat) {
        int n = 0;
        for (int i = 0; i < PokerTable.SEATS; i++) {
            if (i != mySeat && lebt(table, i)) {
                n++;
            }
        }
        // Always at least one entry: with no live opponents a single 0.0 is returned.
        final double[] out = new double[Math.max(1, n)];
        int at = 0;
        for (int i = 0; i < PokerTable.SEATS && at < out.length; i++) {
            if (i != mySeat && lebt(table, i)) {
                out[at++] = einzelspektrum(table, i);
            }
        }
        return out;
    }

    private static boolean lebt(final PokerTable table, final int seat) {
        final PokerTable.Seat s = table.seat(seat);
        return s != null && !s.folded && s.hole != null && s.hole.size() >= 2;
    }

    private static double einzelspektrum(final PokerTable table, final int seat) {
        final double roh = RangeRead.strengthOf(table, seat);
        // unter der Grenze: keine Einschränkung
        final double ueber = roh - 0.38;
        if (ueber <= 0.0) {
            return KEINE_EINSCHRAENKUNG;
        }
        // Bei belastbarem Profil: wer weit greift, wird weniger eingeschränkt,
        // wer eng spielt, stärker.
        final PokerTable.Seat s = table.seat(seat);
        final Profil p = profil(s == null ? null : s.name);
        double faktor = 1.0;
        if (p.belastbar()) {
            // A wider player narrows less. Example: weite 0.3 gives a factor of 1.36; the factor
            // is clamped to 0.55..1.45.
            faktor = 1.0 + (0.5 - p.weite()) * 1.8;
            faktor = Math.max(0.55, Math.min(1.45, faktor));
        }
        // The result is capped at DECKEL (0.58).
        return Math.min(DECKEL, ueber * 1.1 * faktor);
    }

    public static void vergiss() {
        PROFILE.clear();
    }

    public static int bekannteSpieler() {
        return PROFILE.size();
    }
}

package com.evtano.poker;

import java.util.Arrays;

/**
 * Merkt sich pro Platz, was der Bot in der laufenden Hand selbst gezeigt hat: Erhoehung preflop,
 * nachgelegte Streets und die letzte Einsatzgroesse.
 */
public final class SelfImage {
    private final boolean[] RAISED = new boolean[PokerTable.SEATS];
    private final int[] BARRELS = new int[PokerTable.SEATS];
    private final float[] LAST_SHARE = new float[PokerTable.SEATS];
    private final int[] LAST_STREET = new int[PokerTable.SEATS];

    /** Uebernimmt den Stand eines anderen Bildes. */
    public void uebernimm(SelfImage andere) {
        System.arraycopy(andere.RAISED, 0, RAISED, 0, RAISED.length);
        System.arraycopy(andere.BARRELS, 0, BARRELS, 0, BARRELS.length);
        System.arraycopy(andere.LAST_SHARE, 0, LAST_SHARE, 0, LAST_SHARE.length);
        System.arraycopy(andere.LAST_STREET, 0, LAST_STREET, 0, LAST_STREET.length);
    }

    /** Setzt alles fuer eine neue Hand zurueck. */
    public void neueHand() {
        Arrays.fill(RAISED, false);
        Arrays.fill(BARRELS, 0);
        // -1 marks "no bet yet". A freshly created object holds 0 until neueHand runs; passendZu
        // treats both values as no earlier size.
        Arrays.fill(LAST_SHARE, -1f);
        Arrays.fill(LAST_STREET, -1);
    }

    /**
     * Traegt einen Einsatz ein. Waehrend eines Probelaufs wird nichts vermerkt.
     * @param street 0 preflop, danach die spaeteren Streets
     * @param share  Einsatzgroesse als Anteil
     */
    public void notiere(int seat, int street, float share) {
        if (DryRun.aktiv()) return;
        if (seat < 0 || seat >= PokerTable.SEATS) return;
        // A preflop bet sets the raise flag but never counts as a barrel.
        if (street <= 0) {
            RAISED[seat] = true;
        } else if (LAST_STREET[seat] != street) {
            // hoechstens ein Barrel pro Street
            BARRELS[seat]++;
        }
        // Recording the street is what lets a second bet on the same street leave the barrel count
        // unchanged.
        LAST_STREET[seat] = street;
        LAST_SHARE[seat] = share;
    }

    public boolean hatErhoeht(int seat) {
        return seat >= 0 && seat < PokerTable.SEATS && RAISED[seat];
    }

    public int barrels(int seat) {
        return seat >= 0 && seat < PokerTable.SEATS ? BARRELS[seat] : 0;
    }

    /** Wie viel Staerke das bisherige Spiel behauptet, zwischen 0 und 1. */
    public double behauptet(int seat) {
        if (seat < 0 || seat >= PokerTable.SEATS) return 0.0;
        double d = RAISED[seat] ? 0.45 : 0.0;
        // Example: a preflop raise plus two barrels gives 0.45 + 0.44 = 0.89. Three barrels would
        // give 1.11, which is capped at 1.
        d += BARRELS[seat] * 0.22;
        return Math.min(1, d);
    }

    /** Letzte Einsatzgroesse, oder -1 wenn keine. */
    public float letzteGroesse(int seat) {
        return seat >= 0 && seat < PokerTable.SEATS ? LAST_SHARE[seat] : -1f;
    }

    /** Haelt die gewuenschte Groesse nahe an der letzten, damit sie wenig verraet. */
    public float passendZu(int seat, float wunsch) {
        float vorher = letzteGroesse(seat);
        if (vorher <= 0) return wunsch;
        // Example: a previous size of 0.5 allows 0.34 to 0.725. A wish outside that band is
        // clamped to the nearer edge.
        float unten = vorher * 0.68f;
        float oben = vorher * 1.45f;
        return Math.max(unten, Math.min(oben, wunsch));
    }
}

package com.evtano.poker;

import java.util.Arrays;

/**
 * Merkt sich, was sich jeder Sitz für eine Hand VORGENOMMEN hat. So nimmt man ein
 * Vorhaben wieder auf, statt bei jeder Straße neu zu raten - "ich bluffe"
 * bleibt "ich bluffe", bis etwas Neues kommt.
 *
 * Reiner Merker, ohne Geld. Keine Statistiken, nur die eine Hand.
 */
public final class HandPlan {

    /** Was man sich für die Hand vorgenommen hat. */
    public enum Absicht { KEINE, WERT, HALBBLUFF, BLUFF }

    /**
     * Arrays hold six seats, and every public method returns a neutral value for seats outside
     * 0..5.
     */
    private final Absicht[] PLAN = new Absicht[PokerTable.SEATS];
    private final int[] SEIT = new int[PokerTable.SEATS];
    private final int[] SCHRITTE = new int[PokerTable.SEATS];

    /** Plan von einem vorhandenen übernehmen - für ausprobieren + zurückrollen. */
    public void uebernimm(final HandPlan o) {
        System.arraycopy(o.PLAN, 0, PLAN, 0, PLAN.length);
        System.arraycopy(o.SEIT, 0, SEIT, 0, SEIT.length);
        System.arraycopy(o.SCHRITTE, 0, SCHRITTE, 0, SCHRITTE.length);
        // GEZAEHLT is declared further down but is copied too, so a rollback also restores the
        // once-per-street marker.
        System.arraycopy(o.GEZAEHLT, 0, GEZAEHLT, 0, GEZAEHLT.length);
    }

    /** Pro Hand einmal leeren. */
    public void neueHand() {
        Arrays.fill(PLAN, Absicht.KEINE);
        // -1 means no plan has been made yet; neueGelegenheit reports nothing while SEIT is
        // negative.
        Arrays.fill(SEIT, -1);
        Arrays.fill(SCHRITTE, 0);
        Arrays.fill(GEZAEHLT, -1);
    }

    /** Vorhaben des Sitzes. */
    public Absicht von(final int seat) {
        if (seat < 0 || seat >= PLAN.length) {
            return Absicht.KEINE;
        }
        final Absicht a = PLAN[seat];
        return a == null ? Absicht.KEINE : a;
    }

    /** Seit wie vielen Straßen der Plan durchgezogen wird. */
    public int schritte(final int seat) {
        return seat < 0 || seat >= SCHRITTE.length ? 0 : SCHRITTE[seat];
    }

    /**
     * Fasst einen Plan aus Equity und Outs. Lässt einen laufenden Plan
     * in Ruhe - nur wer noch keinen hat, fasst einen.
     */
    public void fasse(final int seat, final int street, final double equity, final int outs) {
        // Hypothetical decisions must not change the plan, so every mutating method returns early
        // during a dry run.
        if (DryRun.aktiv()) {
            return;
        }
        if (seat < 0 || seat >= PLAN.length) {
            return;
        }
        if (PLAN[seat] != null && PLAN[seat] != Absicht.KEINE) {
            return;     // ein bestehender Vorsatz wird nicht überschrieben
        }
        // Thresholds: equity of 0.62 or more means value, otherwise eight or more outs means a
        // semi-bluff, and anything else a bluff.
        PLAN[seat] = equity >= 0.62 ? Absicht.WERT : outs >= 8 ? Absicht.HALBBLUFF : Absicht.BLUFF;
        SEIT[seat] = street;
        SCHRITTE[seat] = 1;
    }

    /**
     * Nimmt den Faden wieder auf. Die Handstärke darf umschlagen - dann wird der
     * Vorsatz angepasst, nicht stumpf weitergezogen.
     */
    public void fortschreiben(final int seat, final int street, final double equity, final int outs) {
        if (DryRun.aktiv()) {
            return;
        }
        if (seat < 0 || seat >= PLAN.length) {
            return;
        }
        final Absicht a = von(seat);
        if (a == Absicht.KEINE) {
            return;
        }
        // Der Vorsatz muss zur Lage passen - ein Halbbluff mit starker Hand ist Wert.
        if (a == Absicht.HALBBLUFF) {
            if (equity >= 0.62) {
                PLAN[seat] = Absicht.WERT;
            } else if (street >= 3 && outs == 0) {
                // Ohne Outs auf der letzten Straße bleibt nur noch der Bluff.
                PLAN[seat] = Absicht.BLUFF;
            }
        }
        // SCHRITTE grows only when the street changes, so several calls on the same street count
        // once.
        if (SEIT[seat] != street) {
            SEIT[seat] = street;
            SCHRITTE[seat]++;
        }
    }

    private final int[] GEZAEHLT = new int[PokerTable.SEATS];

    /**
     * Neu am Zug auf einer späteren Straße als der, auf der der Plan zuletzt lief -
     * und nur einmal je Straße.
     */
    public boolean neueGelegenheit(final int seat, final int street) {
        if (DryRun.aktiv()) {
            return false;
        }
        if (seat < 0 || seat >= PLAN.length) {
            return false;
        }
        if (von(seat) == Absicht.KEINE) {
            return false;
        }
        // Only a strictly later street than the one the plan last ran on counts.
        if (SEIT[seat] < 0 || street <= SEIT[seat]) {
            return false;
        }
        if (GEZAEHLT[seat] == street) {
            return false;
        }
        GEZAEHLT[seat] = street;
        return true;
    }

    public void aufgeben(final int seat) {
        if (DryRun.aktiv()) {
            return;
        }
        if (seat < 0 || seat >= PLAN.length) {
            return;
        }
        // SEIT and GEZAEHLT stay unchanged; the plan still reads KEINE until fasse sets a new one.
        PLAN[seat] = Absicht.KEINE;
        SCHRITTE[seat] = 0;
    }

    /**
     * Wie weit dieser Vorsatz trägt: bis zu welcher Wahrscheinlichkeit weiter
     * gesetzt wird.
     */
    public double weiterSetzen(final int seat) {
        switch (von(seat)) {
            case WERT:      return 0.88;
            case HALBBLUFF: return 0.62;   // hält gern, wenn es noch Karten zu wenden gibt
            case BLUFF:
                // Mit jedem weiteren Schritt trägt der Bluff weniger weit.
                return Math.max(0.14, 0.52 - schritte(seat) * 0.19);
            default:        return 0.0;     // kein Vorhaben
        }
    }
}

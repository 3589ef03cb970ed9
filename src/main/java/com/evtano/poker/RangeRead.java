package com.evtano.poker;

/**
 * Schaetzt aus dem sichtbaren Spiel eines Platzes, wie stark sein Bereich ist.
 */
public final class RangeRead {
    private RangeRead() {}

    /** Grundannahme, wenn nichts ueber den Platz bekannt ist. */
    public static final double NEUTRAL = 0.38;

    /**
     * Geschaetzte Staerke des Bereichs, begrenzt auf 0.05 bis 0.97. Leere oder gefoldete Plaetze
     * liefern 0, ungueltige Platznummern {@link #NEUTRAL}.
     */
    public static double strengthOf(PokerTable table, int seat) {
        if (seat < 0 || seat >= PokerTable.SEATS) {
            return NEUTRAL;
        }
        PokerTable.Seat s = table.seat(seat);
        if (s == null || s.folded) return 0.0;

        // Example: one preflop raise, two raised streets and aggression 0.25 give 0.38 + 0.14 +
        // 0.12 = 0.64.
        double range = NEUTRAL;

        int pfr = table.preflopRaises(seat);
        if (pfr >= 2)      range += 0.26;
        else if (pfr == 1) range += 0.14;
        else if (!table.voluntarilyIn(seat)) range -= 0.10;

        int streets = table.streetsRaised(seat);
        if (streets >= 3)      range += 0.22;
        else if (streets == 2) range += 0.12;

        // nur mitgegangen, nie erhoeht
        if (streets == 0 && table.handCalls(seat) >= 2) {
            range -= 0.06;
        }

        // aggressive Spieler erhoehen auch mit schwaecheren Haenden
        double aggression = table.aggressionOf(seat);
        // Aggression above 0.25 lowers the estimate and aggression below it raises it. At 0.75 the
        // estimate drops by 0.15.
        range -= (aggression - 0.25) * 0.30;

        return Math.max(0.05, Math.min(0.97, range));
    }

    /** Staerkster geschaetzter Bereich unter den Gegnern, die noch in der Hand sind. */
    public static double toughestOpponent(PokerTable table, int mySeat) {
        double worst = 0.0;
        for (int i = 0; i < PokerTable.SEATS; i++) {
            if (i == mySeat) continue;
            PokerTable.Seat s = table.seat(i);
            if (s == null || s.folded) continue;
            worst = Math.max(worst, strengthOf(table, i));
        }
        // The result is 0 only when no opponent is still in, and then the neutral value is used
        // instead.
        return worst <= 0 ? NEUTRAL : worst;
    }

    /** Wahrscheinlichkeit, dass alle Gegner, die noch handeln koennen, aufgeben. */
    public static double foldChance(PokerTable table, int mySeat, int opponents) {
        // The count only serves as this early exit; the loop itself looks at the table.
        if (opponents <= 0) return 1.0;
        double chance = 1.0;
        for (int i = 0; i < PokerTable.SEATS; i++) {
            if (i == mySeat) continue;
            PokerTable.Seat s = table.seat(i);
            // All-in players can no longer fold, so they do not reduce the chance.
            if (s == null || s.folded || s.allIn) continue;
            double his = strengthOf(table, i);
            // Stronger ranges fold less. A strength of 0.38 gives 1.15 - 0.513 = 0.637, and every
            // result is kept between 0.05 and 0.92.
            double foldsThis = Math.max(0.05, Math.min(0.92, 1.15 - his * 1.35));
            chance *= foldsThis;
        }
        return chance;
    }
}

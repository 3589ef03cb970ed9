package com.evtano.poker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Teilt die Einsaetze einer Hand in Haupt- und Nebenpots auf und verteilt einen Pot auf seine
 * Gewinner.
 */
public final class SidePots {
    private SidePots() {}

    public record Pot(long amount, List<Integer> eligible, List<Integer> contributors) {
        public boolean contested() { return contributors.size() > 1; }
    }

    /**
     * @param contributed Gesamteinsatz jedes Platzes in dieser Hand
     * @param stillIn     welche Plaetze noch um den Pot spielen
     */
    public static List<Pot> build(long[] contributed, boolean[] stillIn) {
        if (contributed.length != stillIn.length)
            throw new IllegalArgumentException("contributions and fold flags must line up");
        long[] left = Arrays.copyOf(contributed, contributed.length);
        List<Pot> pots = new ArrayList<>();
        while (true) {
            // kleinster Resteinsatz eines noch beteiligten Platzes bestimmt die naechste Schicht
            long layer = Long.MAX_VALUE;
            for (int i = 0; i < left.length; i++) {
                // Only players still in define layer heights. A folded seat's chips are cut off at
                // each layer but never give it a claim on the pot.
                if (stillIn[i] && left[i] > 0 && left[i] < layer) layer = left[i];
            }
            // The loop ends once no seat that is still in has any contribution left.
            if (layer == Long.MAX_VALUE) break;
            long amount = 0;
            List<Integer> eligible = new ArrayList<>();
            List<Integer> contributors = new ArrayList<>();
            // Example: seats putting in 100, 300 and 300, all still in, give a pot of 300 for all
            // three seats, then a pot of 400 for the last two.
            for (int i = 0; i < left.length; i++) {
                if (left[i] <= 0) continue;
                long take = Math.min(layer, left[i]);
                amount += take;
                left[i] -= take;
                if (take > 0) contributors.add(i);
                if (stillIn[i] && take > 0) eligible.add(i);
            }
            if (amount > 0 && !eligible.isEmpty()) {
                pots.add(new Pot(amount, eligible, contributors));
            } else if (amount > 0 && !pots.isEmpty()) {
                // Geld ohne Anspruchsberechtigte geht in den letzten Pot
                Pot last = pots.remove(pots.size() - 1);
                List<Integer> merged = new ArrayList<>(last.contributors());
                for (int i : contributors) if (!merged.contains(i)) merged.add(i);
                pots.add(new Pot(last.amount() + amount, last.eligible(), merged));
            }
        }
        // Reste gefoldeter Plaetze, die keiner Schicht mehr zugeordnet wurden
        long orphan = 0;
        List<Integer> orphanFrom = new ArrayList<>();
        for (int i = 0; i < left.length; i++) {
            if (left[i] > 0) {
                orphan += left[i];
                orphanFrom.add(i);
            }
        }
        // Orphan chips are only added when some pot exists. If every seat has folded, the result
        // is an empty list.
        if (orphan > 0 && !pots.isEmpty()) {
            Pot last = pots.remove(pots.size() - 1);
            List<Integer> merged = new ArrayList<>(last.contributors());
            for (int i : orphanFrom) if (!merged.contains(i)) merged.add(i);
            pots.add(new Pot(last.amount() + orphan, last.eligible(), merged));
        }
        return pots;
    }

    /**
     * Verteilt den Pot gleichmaessig auf die Gewinner; ein Rest geht chipweise an die Gewinner mit
     * den niedrigsten Platznummern.
     */
    public static long[] award(Pot pot, List<Integer> winners, int seats) {
        long[] paid = new long[seats];
        if (winners.isEmpty()) return paid;
        long share = pot.amount() / winners.size();
        // The remainder is always smaller than the number of winners. Example: 100 split between 3
        // winners gives 33 each, and the lowest seat gets 34.
        long odd = pot.amount() - share * winners.size();
        List<Integer> ordered = new ArrayList<>(winners);
        // Sorting by natural order is what sends the extra chips to the lowest seat numbers.
        // Winner seats must be below the seats count.
        ordered.sort(null);
        for (int k = 0; k < ordered.size(); k++) {
            paid[ordered.get(k)] += share + (k < odd ? 1 : 0);
        }
        return paid;
    }
}

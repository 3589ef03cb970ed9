package com.evtano.poker;

import java.util.Arrays;
import java.util.Locale;
import java.util.Random;

/**
 * Bluff-Balance.
 *
 * <p>Wetten werden nach ihrer Größe (Anteil am Pot) in Klassen sortiert. Je Klasse
 * werden Wert-Wetten, Bluffs und unterdrückte Bluffs gezählt; übersteigt der
 * Bluffanteil einer Klasse ihren Sollwert, werden weitere Bluffs dort gedrosselt.</p>
 */
public final class BluffBalance {

    /** Obergrenzen der Größenklassen als Anteil am Pot. */
    private static final float[] GRENZEN = {0.35F, 0.55F, 0.8F, 1.1F};

    /** Klassenmitten, aus denen der Soll-Bluffanteil folgt. */
    private static final float[] MITTE = {0.25F, 0.45F, 0.67F, 0.95F, 1.35F};

    /**
     * Must keep one entry per class, in the same order as MITTE; bericht indexes it by class.
     */
    public static final String[] NAMEN =
            {"bis 0,35 Pot", "0,35 bis 0,55", "0,55 bis 0,80", "0,80 bis 1,10", "ueber 1,10"};

    /**
     * Five classes: four upper bounds in GRENZEN plus an open top class above 1.1.
     */
    public static final int KLASSEN = MITTE.length;

    /** ZAEHLER[klasse] = {Wert-Wetten, Bluff-Wetten, unterdrückte Absichten}. */
    private final long[][] ZAEHLER = new long[KLASSEN][3];

    /** Schaltet die Regelung ein; ohne sie wird weder gedrosselt noch gezielt gewählt. */
    public static volatile boolean regeln = true;

    /**
     * Below 30 value-plus-bluff bets, ist reports -1 and no throttling happens.
     */
    private static final int MINDESTPROBE = 30;

    /** Mindestzahl an Wert-Wetten, bevor eine Klasse für Bluffs gewählt wird. */
    private static final int MINDEST_WERT = 25;

    /** Die Klasse eines Wett-Anteils am Topf. */
    public static int klasse(double anteilVomPot) {
        // Bounds are exclusive: exactly 0.35 falls into class 1, not 0.
        for (int i = 0; i < GRENZEN.length; i++) {
            if (anteilVomPot < GRENZEN[i]) return i;
        }
        // Anything at or above 1.1, including NaN-free large values, lands in the last class.
        return KLASSEN - 1;
    }

    /** Soll-Bluffanteil einer Klasse: m / (1 + m) mit der Klassenmitte m. */
    public static double soll(int klasse) {
        // Out-of-range classes are clamped instead of throwing. Example: middle 0.67 gives 0.67 /
        // 1.67 ≈ 0.401.
        double s = MITTE[Math.max(0, Math.min(KLASSEN - 1, klasse))];
        return s / (1.0 + s);
    }

    /** Ist-Bluffanteil einer Klasse bis hierher; -1 solange die Probe klein ist. */
    public double ist(int klasse) {
        if (klasse < 0 || klasse >= KLASSEN) return -1;
        long w = ZAEHLER[klasse][0], b = ZAEHLER[klasse][1];
        return (w + b) < MINDESTPROBE ? -1 : (double) b / (w + b);
    }

    /** Zählt eine Wert-Wette; im Trockenlauf nicht. */
    public void notiereWert(double anteilVomPot) {
        // Dry runs must leave the counters untouched so simulations do not skew the real balance.
        if (DryRun.aktiv()) return;
        ZAEHLER[klasse(anteilVomPot)][0]++;
    }

    public void notiereBluff(double anteilVomPot) {
        if (DryRun.aktiv()) return;
        ZAEHLER[klasse(anteilVomPot)][1]++;
    }

    /**
     * Lässt die Klasse diesen Bluff wirklich raus?
     * Bei zu vielen Bluffs: mit wachsender Überschreitung seltener durchlassen,
     * aber nie seltener als in 20 % der Fälle.
     */
    public boolean darfBluffen(double anteilVomPot, Random random) {
        // With regulation off every bluff passes and nothing is counted as suppressed.
        if (!regeln) return true;
        int k = klasse(anteilVomPot);
        double ist = ist(k);
        if (ist < 0) return true;            // Probe zu klein
        double soll = soll(k);
        if (ist <= soll) return true;        // Klasse ist im Lot
        double ueber = ist - soll;
        // Each point of excess cuts the pass rate by five; e.g. 0.10 over gives 0.5, 0.16 over or
        // more hits the 0.2 floor.
        double durchlassen = Math.max(0.2, 1.0 - ueber * 5.0);
        if (random.nextDouble() < durchlassen) return true;
        // Only blocked intents are counted; passed bluffs are recorded by the caller through
        // notiereBluff.
        if (!DryRun.aktiv()) ZAEHLER[k][2]++; // unterdrückte Absicht mitzählen
        return false;
    }

    /**
     * Eine Bluffgröße, die die Klassen dem Sollwert näherbringt.
     * Untervertretene Klassen wiegen schwerer, Klassen mit zu wenig Wert-Wetten
     * werden gar nicht gewählt.
     */
    public float waehleGroesse(Random random) {
        // Unregulated fallback: uniform between 0.45 and 0.70 of the pot.
        if (!regeln) return 0.45F + random.nextFloat() * 0.25F;
        double[] gewicht = new double[KLASSEN];
        double summe = 0;
        for (int k = 0; k < KLASSEN; k++) {
            // Classes without enough value bets are excluded so bluffs are not sized where they
            // cannot be balanced.
            if (ZAEHLER[k][0] < MINDEST_WERT) { gewicht[k] = 0; continue; }
            double ist = ist(k);
            // With too small a sample a class gets a fixed shortfall of 0.5; above target the
            // shortfall is 0, leaving only the base weight.
            double fehlt = (ist < 0) ? 0.5 : Math.max(0, soll(k) - ist);
            gewicht[k] = 0.12 + fehlt * 4.0; // überall ein Rest, damit jede Klasse vorkommt
            summe += gewicht[k];
        }
        // If every class was excluded, use the same fallback range as with regulation off.
        if (summe <= 0) return 0.45F + random.nextFloat() * 0.25F;
        double wurf = random.nextDouble() * summe;
        // Defaults to the last class in case rounding leaves wurf slightly above zero after the
        // loop.
        int k = KLASSEN - 1;
        for (int i = 0; i < KLASSEN; i++) {
            wurf -= gewicht[i];
            if (wurf <= 0) { k = i; break; }
        }
        // The lowest class starts at 0.18 and the top class ends at 1.6, so sizes stay within
        // these bounds.
        float unten = (k == 0) ? 0.18F : GRENZEN[k - 1];
        float oben = (k == KLASSEN - 1) ? 1.6F : GRENZEN[k];
        return unten + random.nextFloat() * (oben - unten);
    }

    /**
     * Copies counts element by element, so later changes to o do not affect this instance.
     */
    public void uebernimm(BluffBalance o) {
        for (int k = 0; k < KLASSEN; k++)
            System.arraycopy(o.ZAEHLER[k], 0, ZAEHLER[k], 0, ZAEHLER[k].length);
    }

    public void vergiss() {
        for (long[] z : ZAEHLER) Arrays.fill(z, 0);
    }

    /** Tabelle für die Auswertung. */
    public String bericht() {
        StringBuilder sb = new StringBuilder();
        sb.append(String.format(Locale.ROOT,
                "  %-16s %8s %8s %12s %8s %8s %10s%n",
                "Groessenklasse", "Wert", "Bluff", "unterdrueckt", "Ist", "Soll", "Abweichung"));
        double summeAbw = 0;
        int gezaehlt = 0;
        for (int k = 0; k < KLASSEN; k++) {
            long w = ZAEHLER[k][0], b = ZAEHLER[k][1], u = ZAEHLER[k][2];
            // Unlike ist, the report shows a ratio as soon as there is any bet, without the
            // minimum sample.
            double ist = (w + b) == 0 ? -1 : (double) b / (w + b);
            double soll = soll(k);
            String istText = ist < 0 ? "-" : String.format(Locale.ROOT, "%.3f", ist);
            String abw = ist < 0 ? "-" : String.format(Locale.ROOT, "%+.3f", ist - soll);
            if (ist >= 0) { summeAbw += Math.abs(ist - soll); gezaehlt++; }
            sb.append(String.format(Locale.ROOT,
                    "  %-16s %8d %8d %12d %8s %8.3f %10s%n",
                    NAMEN[k], w, b, u, istText, soll, abw));
        }
        // Only classes with at least one bet enter the mean; with none the mean is shown as 0.
        sb.append(String.format(Locale.ROOT,
                "%n  mittlere absolute Abweichung vom Sollwert: %.4f%n",
                gezaehlt == 0 ? 0 : summeAbw / gezaehlt));
        return sb.toString();
    }
}

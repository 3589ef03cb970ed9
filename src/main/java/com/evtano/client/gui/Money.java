package com.evtano.client.gui;

import java.util.Locale;

/**
 * Money as short strings, scaled with a unit suffix as soon as the number gets
 * wide, so a balance or a bet keeps fitting its readout.
 */
public final class Money {

    private Money() {
    }

    /** {@code 1234567} -> {@code 1,23m}, with a decimal comma. */
    public static String kurz(long betrag) {
        // Formats the magnitude and prefixes the sign.
        if (betrag < 0) {
            return "-" + kurz(-betrag);
        }
        if (betrag < 1_000) {
            return Long.toString(betrag);
        }
        if (betrag < 1_000_000) {
            return teile(betrag, 1_000L, "k", 1_000_000L, "m");
        }
        return teile(betrag, 1_000_000L, "m", 1_000_000_000L, "b");
    }

    private static String teile(long betrag, long einheit, String zeichen, long naechste, String naechstesZeichen) {
        double v = (double) betrag / einheit;
        // From 99.95 units up the value is printed whole, so it stays at most three digits wide.
        if (v >= 99.95) {
            long ganz = Math.round(v);
            // E.g. 999 950 is 999.95k, which rounds to 1000; it is formatted again one unit up and
            // prints as 1m.
            if (ganz >= 1_000) {
                // Das Runden hat die Einheit geschluckt: 999.950k ist 1m, nicht 1000k.
                return teile(betrag, naechste, naechstesZeichen, naechste * 1_000L, "t");
            }
            return ganz + zeichen;
        }
        // Two decimals below 10 and one from 10 up; e.g. 1 234 567 is 1.23m and 12 345 is 12.3k.
        String text = v >= 9.995
                ? String.format(Locale.ROOT, "%.1f", v)
                : String.format(Locale.ROOT, "%.2f", v);
        // Trailing zeros and a bare point are stripped, so 2.50 prints as 2,5 and 3.00 as 3.
        if (text.contains(".")) {
            text = text.replaceAll("0+$", "");
            if (text.endsWith(".")) {
                text = text.substring(0, text.length() - 1);
            }
        }
        return text.replace('.', ',') + zeichen;
    }

    public static String compact(long amount) {
        if (amount < 0) {
            return "-" + compact(-amount);
        }
        if (amount < 1000) {
            return Long.toString(amount);
        }
        // Round in the scale that is actually printed, so 999 950 never shows as the impossible 1000k.
        if (amount < 999_500) {
            return scaled(amount, 1_000, "k");
        }
        if (amount < 999_500_000) {
            return scaled(amount, 1_000_000, "M");
        }
        return scaled(amount, 1_000_000_000, "B");
    }

    private static String scaled(long amount, long unit, String suffix) {
        // Rounded tenths of a unit in integer arithmetic; e.g. 1 250 with unit 1 000 is 12.5 -> 12
        // tenths, printed 1.2k.
        long tenths = (amount * 10 + unit / 2) / unit;
        // From 10 units up no decimal is shown, only the rounded whole; e.g. 45 600 prints as 46k.
        if (tenths >= 100) {
            long whole = (amount + unit / 2) / unit;
            return whole + suffix;
        }
        long whole = tenths / 10;
        long rest = tenths % 10;
        return rest == 0 ? whole + suffix : String.format(Locale.ROOT, "%d.%d%s", whole, rest, suffix);
    }
}

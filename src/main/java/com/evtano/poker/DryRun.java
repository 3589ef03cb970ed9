package com.evtano.poker;

import java.util.function.Supplier;

/**
 * Thread-lokaler Schalter für Probeläufe ohne bleibende Folgen.
 *
 * <p>Solange er aktiv ist, zählt etwa {@link BluffBalance} keine Wetten mit.</p>
 */
public final class DryRun {

    private DryRun() {}

    /**
     * Each thread has its own flag, so a dry run on one thread does not silence counting on
     * others.
     */
    private static final ThreadLocal<Boolean> TROCKEN = ThreadLocal.withInitial(() -> Boolean.FALSE);

    public static boolean aktiv() {
        return TROCKEN.get();
    }

    /**
     * Führt {@code was} im Trockenlauf aus.
     *
     * <p>Verschachtelbar: am Ende wird der vorherige Zustand wiederhergestellt,
     * nicht einfach auf {@code false} gesetzt.</p>
     */
    public static <T> T ohneFolgen(Supplier<T> was) {
        boolean vorher = TROCKEN.get();
        TROCKEN.set(Boolean.TRUE);
        try {
            return was.get();
        } finally {
            // Restored in finally so an exception inside the dry run cannot leave the flag set.
            TROCKEN.set(vorher);
        }
    }
}

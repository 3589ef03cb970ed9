package com.evtano.poker;

import com.evtano.EvtaNo;

import java.util.Arrays;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Rechnet das eigene Bild ({@link OwnRange}) auf einem eigenen Faden, damit der Tisch nicht darauf
 * warten muss. Es laeuft hoechstens ein Auftrag zur Zeit.
 */
public final class RangeAsync {
    private RangeAsync() {}

    /** Ein einzelner Daemon-Faden mit niedriger Prioritaet fuer die Bildrechnung. */
    private static final ExecutorService FADEN = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "VegasCraft-PokerRange");
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        return t;
    });

    private static volatile Future<OwnRange.Bild> laufend;
    private static volatile int fuerPlatz = -1;
    /** Tisch, dem der laufende Auftrag gehoert. */
    private static volatile int fuerTisch = -1;

    /** { rechtzeitig, zu spaet, Summe Rechenzeiten in ms } */
    private static final long[] STATISTIK = new long[3];

    /**
     * Startet die Bildrechnung fuer diesen Platz und verwirft dabei einen alten Auftrag. Ist das
     * Balancing aus, passiert nichts.
     */
    public static void starte(PokerTable tisch, int platz, long wurf) {
        starte(tisch, platz, wurf, 0);
    }

    /** Wie {@link #starte(PokerTable, int, long)}, mit einer Tischnummer zur Unterscheidung. */
    public static void starte(PokerTable tisch, int platz, long wurf, int tischnummer) {
        // The old job is dropped first, so a result from an earlier seat or table can never be
        // picked up for this one, even when balancing is off or the snapshot fails.
        verwerfen();
        if (tisch == null || !PokerBot.balancieren) return;

        final PokerTable kopie;
        try {
            // The worker computes on this copy, so the live table can keep changing while the
            // range is being calculated.
            kopie = tisch.schnappschuss();
        } catch (RuntimeException fehler) {
            EvtaNo.LOGGER.error("VegasCraft: poker range snapshot failed", fehler);
            return;
        }
        // The key is set before the job exists; fertig returns null until laufend is assigned, so
        // a half-started job is never handed out.
        fuerPlatz = platz;
        fuerTisch = tischnummer;
        // t0 is taken before submission, so the recorded time includes any wait in the executor
        // queue.
        final long t0 = System.nanoTime();
        try {
            laufend = starteRechnung(kopie, platz, wurf, t0);
        } catch (RuntimeException abgelehnt) {
            EvtaNo.LOGGER.error("VegasCraft: range thread refused the job", abgelehnt);
            laufend = null;
            fuerPlatz = -1;
            fuerTisch = -1;
        }
    }

    private static Future<OwnRange.Bild> starteRechnung(PokerTable kopie, int platz, long wurf, long t0) {
        return FADEN.submit(() -> {
            // A fixed seed gives the same random sequence, so the same table and wurf always
            // produce the same image. SelfImage.notiere ignores calls while DryRun.aktiv() is
            // true.
            OwnRange.Bild b = DryRun.ohneFolgen(() -> OwnRange.bild(kopie, platz, new Random(wurf)));
            STATISTIK[2] += (System.nanoTime() - t0) / 1_000_000L;
            return b;
        });
    }

    /**
     * Holt das Bild ab, ohne zu warten. Ist die Rechnung noch nicht fertig, wird sie verworfen,
     * als zu spaet gezaehlt und {@code null} geliefert.
     */
    public static OwnRange.Bild fertig(int platz) {
        return fertig(platz, 0);
    }

    /** Wie {@link #fertig(int)}, mit der Tischnummer als zweitem Schluessel. */
    public static OwnRange.Bild fertig(int platz, int tischnummer) {
        Future<OwnRange.Bild> f = laufend;
        // A result is handed out only when both seat and table number match the job's key.
        // Anything else gets null and leaves the job running.
        if (f == null || fuerPlatz != platz || fuerTisch != tischnummer) return null;

        // A job that has not finished by the time it is collected is counted as late and
        // cancelled. The caller never blocks waiting for it.
        if (!f.isDone()) {
            STATISTIK[1]++;
            verwerfen();
            return null;
        }
        try {
            OwnRange.Bild b = f.get();
            STATISTIK[0]++;
            return b;
        } catch (Exception e) {
            EvtaNo.LOGGER.error("VegasCraft: poker range computation failed", e);
            return null;
        } finally {
            // Ein abgeholtes Bild wird nicht ein zweites Mal ausgegeben.
            laufend = null;
            fuerPlatz = -1;
            fuerTisch = -1;
        }
    }

    /** Kurzer Bericht ueber rechtzeitige und verspaetete Rechnungen samt mittlerer Rechenzeit. */
    public static String bericht() {
        long fertig = STATISTIK[0];
        long spaet = STATISTIK[1];
        long gesamt = fertig + spaet;
        if (gesamt == 0) {
            return PokerBot.balancieren ? "Range-Balancing ist an, aber noch keine Rechnung gelaufen."
                    : "Range-Balancing ist AUS.";
        }
        return String.format(Locale.ROOT,
                "Range-Balancing %s | %,d Rechnungen: %,d rechtzeitig (%.1f %%), %,d zu spaet (%.1f %%) | mittlere Rechenzeit %,d ms",
                PokerBot.balancieren ? "AN" : "AUS (von Hand abgeschaltet)",
                gesamt, fertig, 100.0 * fertig / gesamt, spaet, 100.0 * spaet / gesamt,
                fertig == 0 ? 0 : STATISTIK[2] / fertig);
    }

    public static boolean istFertig() {
        Future<OwnRange.Bild> f = laufend;
        return f != null && f.isDone();
    }

    /** Bricht einen laufenden Auftrag ab und vergisst ihn. */
    public static void verwerfen() {
        Future<OwnRange.Bild> f = laufend;
        // Passing true interrupts the worker thread if the job is already running.
        if (f != null && !f.isDone()) f.cancel(true);
        laufend = null;
        fuerPlatz = -1;
        fuerTisch = -1;
    }

    public static long[] statistik() {
        // This returns the live counter array itself; writes through it change the statistics.
        return STATISTIK;
    }

    public static void statistikLeeren() {
        Arrays.fill(STATISTIK, 0);
    }

    /** Verwirft den laufenden Auftrag und faehrt den Faden herunter. */
    public static void beenden() {
        verwerfen();
        FADEN.shutdownNow();
        try {
            // The wait is capped at 500 ms. The thread is a daemon, so it does not keep the JVM
            // alive past this point.
            FADEN.awaitTermination(500, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}

/*
 * Collects a text record of each poker hand while the log is on and writes the whole hand to the
 * log as one entry. handBeginnt clears the buffer and adds a header, aktion adds one line per
 * action, and handEndet adds the result, then writes and empties the buffer. Lines added before
 * handBeginnt, or from a hand that never reaches handEndet, are dropped by the next handBeginnt.
 * merke writes its warning at once, outside the buffer.
 */
package com.evtano.poker;

import com.evtano.EvtaNo;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Optionales Protokoll der Pokerhaende. Die Zeilen einer Hand werden gesammelt und erst am Ende
 * der Hand gemeinsam ins Log geschrieben.
 */
public final class SessionLog {
    private SessionLog() {}

    /**
     * Every recording method except merke reads this flag first and returns without touching the
     * buffer when it is false.
     */
    private static volatile boolean an;

    /** Nummer der laufenden Hand seit dem Einschalten. */
    private static int hand;

    /**
     * A synchronized list allows single adds from different threads, but iterating it still needs
     * an explicit lock on the list, as done in handEndet.
     */
    private static final List<String> LAUFEND = Collections.synchronizedList(new ArrayList<>());
    private static int haende;
    private static int markierungen;
    private static final DateTimeFormatter UHR = DateTimeFormatter.ofPattern("HH:mm:ss");

    /** Schaltet das Protokoll ein oder aus; beim Einschalten werden die Zaehler geleert. */
    public static boolean schalte(boolean ein) {
        SessionLog.an = ein;
        // Turning on restarts hand numbering and discards lines left from an earlier session.
        // Turning off keeps the counters, so the off message can report them.
        if (ein) {
            hand = 0;
            haende = 0;
            markierungen = 0;
            LAUFEND.clear();
            EvtaNo.LOGGER.info("VegasCraft: poker session log ON");
        } else {
            EvtaNo.LOGGER.info("VegasCraft: poker session log OFF after {} hands, {} marks", haende, markierungen);
        }
        return SessionLog.an;
    }

    public static boolean laeuft() { return an; }

    public static int handNummer() { return hand; }

    public static int haende() { return haende; }

    public static int markierungen() { return markierungen; }

    /** Beginnt eine neue Hand mit Blinds, Dealer und Plaetzen. */
    public static void handBeginnt(PokerTable table) {
        if (!an || table == null) return;
        // The number is raised before the header is written, so the first hand after switching on
        // is HAND 1.
        hand++;
        LAUFEND.clear();
        StringBuilder sb = new StringBuilder();
        // Seats and dealer are shown 1-based, so dealer index 0 prints as "Dealer Platz 1". Empty
        // seats are skipped.
        sb.append(String.format(Locale.ROOT,
                "HAND %d  Blinds %,d/%,d  Dealer Platz %d%n",
                hand, table.smallBlind(), table.bigBlind(), table.dealer() + 1));
        for (int i = 0; i < PokerTable.SEATS; i++) {
            PokerTable.Seat s = table.seat(i);
            if (s == null) continue;
            sb.append(String.format(Locale.ROOT,
                    "    Platz %d  %-12s %-4s Stack %,d%n",
                    i + 1, s.name, s.bot ? "Bot" : "Mensch", s.stack));
        }
        LAUFEND.add(sb.toString());
    }

    /** Protokolliert eine Aktion samt Street und Potgroesse. */
    public static void aktion(PokerTable table, int seat, PokerTable.Act act, long target) {
        if (!an || table == null) return;
        PokerTable.Seat s = table.seat(seat);
        if (s == null) return;
        // The street comes only from the board card count: 0 is preflop, 3 flop, 4 turn, and any
        // other count (for example 5) river. The labels are padded to seven characters to keep the
        // columns aligned.
        String strasse = switch (table.board().size()) {
            case 0 -> "preflop";
            case 3 -> "flop   ";
            case 4 -> "turn   ";
            default -> "river  ";
        };
        // Fold and check print 0 instead of the target. The pot is the value at the time of the
        // call.
        LAUFEND.add(String.format(Locale.ROOT,
                "    %s  Platz %d %-12s %-7s %,10d   Pot %,d",
                strasse, seat + 1, s.name, act.name().toLowerCase(Locale.ROOT),
                act == PokerTable.Act.FOLD || act == PokerTable.Act.CHECK ? 0 : target, table.pot()));
    }

    /** Haengt das Ergebnis an und schreibt die ganze Hand ins Log. */
    public static void handEndet(PokerTable table) {
        if (!an || table == null) return;
        StringBuilder sb = new StringBuilder("    ERGEBNIS ");
        boolean einer = false;
        // Every seat flagged as winner is listed, separated by " | ". If there is none, a
        // placeholder is written.
        for (int i = 0; i < PokerTable.SEATS; i++) {
            PokerTable.Seat s = table.seat(i);
            if (s == null || !s.winner) continue;
            if (einer) sb.append(" | ");
            sb.append(String.format(Locale.ROOT, "Platz %d %s", i + 1, s.name));
            // The hand category and the first two hole cards are added only when a score exists
            // and hole cards are known.
            if (s.score != null && !s.hole.isEmpty()) {
                sb.append(" mit ").append(HandEval.categoryKey(s.score[0]));
                sb.append(" (").append(s.hole.get(0)).append(' ').append(s.hole.get(1)).append(')');
            }
            sb.append(String.format(Locale.ROOT, ", Stack %,d", s.stack));
            einer = true;
        }
        if (!einer) sb.append("(kein Gewinner ermittelt)");
        LAUFEND.add(sb.toString());

        // Counts only hands that reached handEndet.
        haende++;
        // Die ganze Hand als ein einziger Logeintrag
        StringBuilder ganz = new StringBuilder();
        // Copying and clearing under one lock keeps a line added concurrently from being cleared
        // without being written.
        synchronized (LAUFEND) {
            for (String z : LAUFEND) ganz.append(z).append(System.lineSeparator());
            LAUFEND.clear();
        }
        EvtaNo.LOGGER.info("VegasCraft poker session:{}{}", System.lineSeparator(), ganz);
    }

    /** Schreibt eine Markierung eines Spielers mit Uhrzeit und Grund als Warnung ins Log. */
    public static void merke(String spieler, String grund) {
        // Counts and logs even while the log is off. The hand number is that of the last started
        // hand, or 0 before any.
        markierungen++;
        EvtaNo.LOGGER.warn("VegasCraft poker MARKIERUNG  Hand {}  {}  von {}: {}",
                hand, LocalDateTime.now().format(UHR), spieler,
                grund == null || grund.isBlank() ? "(ohne Angabe)" : grund);
    }
}

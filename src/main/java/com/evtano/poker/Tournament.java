package com.evtano.poker;

import com.evtano.EvtaNo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.function.Predicate;

/**
 * A Sit&amp;Go for the casino. Several tables play at once: a player who
 * busts leaves the field, surplus tables are broken up and the rest are kept
 * balanced, so once the field is down to the last six a final table emerges.
 * Blinds rise as the clock runs.
 */
public final class Tournament {

    public static final int PLAETZE = 6;
    public static final long START_STACK = 10_000L;
    public static final long BUY_IN = 1_000L;

    public enum Klasse {

        GOLD(100_000L, 1),

        PLATIN(500_000L, 0),

        DIAMANT(1_000_000L, 0);

        public final long buyIn;
        public final int rebuys;

        Klasse(long buyIn, int rebuys) {
            this.buyIn = buyIn;
            this.rebuys = rebuys;
        }

        /** Kopfgeld pro Teilnehmer: ein Fuenftel des Buy-Ins. */
        public long kopfgeld() {
            return buyIn / 5;
        }

        // Der Rest des Buy-Ins nach Abzug des Kopfgelds fliesst in den Preispool.
        public long preispoolAnteil() {
            return buyIn - kopfgeld();
        }

        public long preispoolBei(int feld) {
            return feld * preispoolAnteil();
        }

        public String anzeige() {
            return switch (this) {
                case GOLD -> "Gold";
                case PLATIN -> "Platinum";
                case DIAMANT -> "Diamond";
            };
        }
    }

    /** Anteil des Feldes, der bezahlt wird (aufgerundet, mindestens ein Platz). */
    public static double bezahlteQuote() {
        return 0.15;
    }

    public record Stufe(long sb, long bb, long ante) {}

    /** Die Blindstruktur; die letzte Stufe bleibt bis zum Ende stehen. */
    public static final Stufe[] STUFEN = {
            new Stufe(50, 100, 0), new Stufe(75, 150, 0),
            new Stufe(100, 200, 0), new Stufe(150, 300, 0),
            new Stufe(200, 400, 0), new Stufe(300, 600, 0),
            new Stufe(400, 800, 0), new Stufe(600, 1_200, 0),
            new Stufe(800, 1_600, 0), new Stufe(1_000, 2_000, 0),
            new Stufe(1_500, 3_000, 0), new Stufe(2_500, 5_000, 0),
            new Stufe(4_000, 8_000, 0), new Stufe(6_000, 12_000, 0),
            new Stufe(10_000, 20_000, 0), new Stufe(15_000, 30_000, 0),
            new Stufe(25_000, 50_000, 0), new Stufe(40_000, 80_000, 0),
    };

    // Ticks pro Blindstufe.
    public static final int STUFE_TICKS = 9_600;

    /**
     * Bis zu dieser Spielzeit sind Nachmeldung und Rebuy offen, solange noch
     * Bots im Feld leben.
     */
    public static final int LATE_REG_TICKS = 48_000;

    /** Abstand in Ticks zwischen zwei geschaetzten Haenden eines unbeobachteten Tisches. */
    public static final int HAND_TICKS = 344;

    public static final int IN_HAND_TICKS = 156;

    public static final int HAND_PAUSE = 60;

    /** Ob die Ante einer Stufe beim Schaetzen einer Hand mit eingezogen wird. */
    public static final boolean ANTE_VERRECHNET = false;

    /** Wahrscheinlichkeit, dass eine geschaetzte Hand zwei Spieler gegeneinander setzen laesst. */
    public static volatile double KONFRONTATION = 0.22;

    // Wie weit der Stackschnitt eines Tisches ueber dem des ganzen Feldes liegen
    // darf, bevor an diesem Tisch keine Hand mehr geschaetzt wird.
    public static volatile double VORSPRUNG = 1.34;

    /**
     * This slows down tables whose average stack runs far ahead of the field, so one table cannot
     * grow too quickly through estimated hands.
     */
    private boolean darfSpielen(Tisch t) {
        long summeTisch = 0;
        int nTisch = 0;
        for (Spieler s : t.sitzend) if (s.lebt()) { summeTisch += s.stack; nTisch++; }
        // A table with no live players is never slowed down.
        if (nTisch == 0) return true;

        long summeFeld = 0;
        int nFeld = 0;
        for (Spieler s : alle) if (s.lebt()) { summeFeld += s.stack; nFeld++; }

        // Bei kleinem Feld wird nicht gebremst.
        if (nFeld < 12) return true;

        double schnittTisch = (double) summeTisch / nTisch;
        double schnittFeld = (double) summeFeld / nFeld;
        return schnittTisch <= schnittFeld * VORSPRUNG;
    }

    /** Anteil der Konfrontationen, in denen der kleinere Stack komplett eingesetzt wird. */
    public static volatile double ALL_IN_ANTEIL = 0.10;

    /**
     * Schaetzt eine Hand an einem Tisch ohne Zuschauer: Blinds und eine
     * moegliche Konfrontation wandern in den Topf, ein Sieger wird mit
     * Gewicht nach der Wurzel seines Stacks gezogen.
     */
    private boolean schaetzeTisch(Tisch t) {
        // Die Tische sind zeitlich gestaffelt, damit nicht alle im selben Tick spielen.
        if ((ticks + t.nummer * 13) % HAND_TICKS != 0) return false;
        if (!darfSpielen(t)) return false;
        Stufe st = STUFEN[stufe];

        List<Spieler> lebende = new ArrayList<>();
        for (Spieler s : t.sitzend) if (s.lebt()) lebende.add(s);
        if (lebende.size() < 2) return false;

        for (Spieler s : lebende) s.vorStack = s.stack;

        // The button moves one player per estimated hand (every HAND_TICKS) and wraps around the
        // players still alive at this table.
        int knopf = (ticks / HAND_TICKS) % lebende.size();
        Spieler sb = lebende.get(knopf);
        Spieler bb = lebende.get((knopf + 1) % lebende.size());
        long pot = 0;
        pot += nimm(sb, st.sb());
        pot += nimm(bb, st.bb() + (ANTE_VERRECHNET ? st.ante() : 0));

        List<Spieler> beteiligt = new ArrayList<>(List.of(sb, bb));

        // Nur wer mitspielt, kann in eine Konfrontation geraten.
        List<Spieler> aktive = new ArrayList<>();
        for (Spieler s : lebende) if (spieltMit(s)) aktive.add(s);
        // The two opponents are drawn independently and may be the same player, in which case no
        // confrontation happens this hand.
        if (aktive.size() >= 2 && rand.nextDouble() < KONFRONTATION) {
            Spieler a = aktive.get(rand.nextInt(aktive.size()));
            Spieler b = aktive.get(rand.nextInt(aktive.size()));
            if (a != b && a.stack > 0 && b.stack > 0) {
                long deckel = Math.min(a.stack, b.stack);
                long einsatz;
                if (rand.nextDouble() < ALL_IN_ANTEIL) {
                    einsatz = deckel;
                } else {
                    // A normal bet is 12 % to 75 % of the smaller stack. Example: the smaller
                    // stack is 8,000 and the roll is 0.5, giving 8,000 × 0.435 = 3,480.
                    einsatz = (long) (deckel * (0.12 + rand.nextDouble() * 0.63));
                    // Mindestens ein Big Blind, hoechstens der kleinere Stack.
                    einsatz = Math.max(Math.min(st.bb(), deckel), Math.min(einsatz, deckel));
                }
                pot += nimm(a, einsatz);
                pot += nimm(b, einsatz);
                beteiligt.add(a);
                beteiligt.add(b);
            }
        }

        // Gewinnen koennen bevorzugt Beteiligte, die mitspielen.
        List<Spieler> koennenGewinnen = new ArrayList<>();
        for (Spieler s : beteiligt) if (spieltMit(s)) koennenGewinnen.add(s);
        // If no one in the hand is playing, any live player who plays can take the pot. If that
        // list is also empty, the blinds' players are used so the pot always has a winner.
        if (koennenGewinnen.isEmpty())
            for (Spieler s : lebende) if (spieltMit(s)) koennenGewinnen.add(s);
        if (koennenGewinnen.isEmpty()) koennenGewinnen.addAll(beteiligt);

        double summe = 0;
        // Weighting by the square root of the stack favours big stacks less than a linear weight
        // would: stacks of 40,000 and 10,000 win in the ratio 200 to 100, not 4 to 1. The max(1,
        // …) keeps a stack of 0 at weight 1.
        for (Spieler s : koennenGewinnen) summe += Math.sqrt(Math.max(1, s.stack));
        double wurf = rand.nextDouble() * summe;
        // The last candidate is preset as the winner in case rounding leaves the roll just above
        // zero after the loop.
        Spieler sieger = koennenGewinnen.get(koennenGewinnen.size() - 1);
        for (Spieler s : koennenGewinnen) {
            wurf -= Math.sqrt(Math.max(1, s.stack));
            if (wurf <= 0) { sieger = s; break; }
        }
        sieger.stack += pot;

        // Wer in dieser Hand leergespielt wurde, wurde vom Sieger besiegt.
        for (Spieler p : beteiligt) {
            // Only the first eliminator is recorded; raeumeAuf() clears this field when it pays
            // out the bounty.
            if (p.stack <= 0 && p != sieger && p.besiegtVon == null) p.besiegtVon = sieger;
        }
        return true;
    }

    // Haelt die Engine eines beobachteten Tisches in Einklang mit Stufe und Sitzordnung.
    private boolean stelleEngine(Tisch t) {
        Stufe st = STUFEN[stufe];
        // A hand in progress is never disturbed; the engine is only adjusted between hands.
        if (t.engine != null && t.engine.running()) return false;
        boolean neu = false;
        PokerTable alt = null;

        // Blinds haben sich geaendert: alte Engine auswerten und ersetzen.
        if (t.engine != null && (t.engine.smallBlind() != st.sb() || t.engine.bigBlind() != st.bb())) {
            // The old engine's result is taken over before it is replaced, so that hand's stacks
            // are not lost.
            uebernimm(t);
            alt = t.engine;
            t.engine = null;
        }

        if (t.engine == null) {
            t.engine = new PokerTable(st.sb(), st.bb(), rand);
            // Das Gedaechtnis der alten Engine wird mitgenommen.
            if (alt != null) {
                t.engine.selfImage().uebernimm(alt.selfImage());
                t.engine.handPlan().uebernimm(alt.handPlan());
                t.engine.bluffBalance().uebernimm(alt.bluffBalance());
            }
            neu = true;
        }

        // Erstens: Ergebnisse der letzten Hand zuruecktragen.
        uebernimm(t);

        // Zweitens: Plaetze synchronisieren.
        Map<UUID, PokerTable.Seat> altesBild = new HashMap<>();
        if (alt != null) {
            for (int i = 0; i < PokerTable.SEATS; i++) {
                PokerTable.Seat a = alt.seat(i);
                if (a != null && a.player != null) altesBild.put(a.player, a);
            }
        }
        for (int i = 0; i < PokerTable.SEATS; i++) {
            Spieler soll = i < t.sitzend.size() ? t.sitzend.get(i) : null;
            PokerTable.Seat ist = t.engine.seat(i);
            boolean passt = soll != null && ist != null && soll.id.equals(ist.player);
            // A seat is filled again when its player or stack differs. Players with an empty stack
            // are only stood up, not seated.
            if (!passt || ist.stack != soll.stack) {
                if (ist != null) t.engine.stand(i);
                if (soll != null && soll.stack > 0) {
                    t.engine.sit(i, soll.name, soll.bot, soll.id, soll.stack);
                    PokerTable.Seat gesetzt = t.engine.seat(i);
                    if (gesetzt != null) {
                        gesetzt.face = soll.face;
                        // The old engine's hand display is carried over so a change of blinds does
                        // not visibly reset the seats.
                        uebernimmBild(altesBild.get(soll.id), gesetzt);
                    }
                }
                neu = true;
            }
        }
        // Drittens: das Board der alten Engine weiter anzeigen.
        if (alt != null) t.engine.zeigeBoard(alt.board());
        return neu;
    }

    /** Uebertraegt das sichtbare Handbild eines Sitzes auf den neuen Sitz. */
    private static void uebernimmBild(PokerTable.Seat alt, PokerTable.Seat neu) {
        if (alt == null || neu == null) return;
        neu.hole.clear();
        neu.hole.addAll(alt.hole);
        neu.folded = alt.folded;
        neu.winner = alt.winner;
        neu.lastAct = alt.lastAct;
        neu.lastResult = alt.lastResult;
    }

    /**
     * Traegt die Stacks einer fertig gespielten Engine-Hand in das Turnier
     * zurueck; der Gewinner mit dem hoechsten Ergebnis gilt als Bezwinger
     * aller, die dabei leergespielt wurden.
     */
    private void uebernimm(Tisch t) {
        if (t.engine == null || t.engine.running()) return;
        Spieler taeter = null;
        long bester = Long.MIN_VALUE;
        for (int i = 0; i < PokerTable.SEATS; i++) {
            PokerTable.Seat s = t.engine.seat(i);
            // The best result among the winners decides the eliminator. A tie keeps whichever seat
            // came first.
            if (s == null || !s.winner || s.lastResult <= bester) continue;
            for (Spieler p : t.sitzend) if (p.id.equals(s.player)) {
                taeter = p;
                bester = s.lastResult;
                break;
            }
        }
        for (int i = 0; i < PokerTable.SEATS; i++) {
            PokerTable.Seat s = t.engine.seat(i);
            if (s == null) continue;
            for (Spieler p : t.sitzend) {
                if (!p.id.equals(s.player)) continue;
                p.vorStack = p.stack;
                p.stack = s.stack;
                // Only a player who had chips before this transfer and then lost them all counts
                // as knocked out by the eliminator.
                if (p.stack <= 0 && p.vorStack > 0 && p != taeter && p.besiegtVon == null)
                    p.besiegtVon = taeter;
                break;
            }
        }
    }

    private static long nimm(Spieler s, long wunsch) {
        // A negative request takes nothing, and no one pays more than their stack, so stacks never
        // go below zero.
        long echt = Math.min(s.stack, Math.max(0, wunsch));
        s.stack -= echt;
        return echt;
    }

    /**
     * Nimmt alle leergespielten Spieler aus dem Turnier, verteilt ihr
     * Kopfgeld und entfernt leere Tische.
     */
    private boolean raeumeAuf() {
        List<Spieler> raus = new ArrayList<>();
        for (Spieler s : alle) if (s.austritt == 0 && s.stack <= 0) raus.add(s);
        if (raus.isEmpty()) return false;

        // Wer mit dem kleineren Stack in die Hand ging, scheidet zuerst aus.
        raus.sort(Comparator.comparingLong((Spieler s) -> s.vorStack).reversed());
        // Walks from the end so the player who entered the hand with the smallest stack gets the
        // lowest exit number and so the worse finishing place.
        for (int i = raus.size() - 1; i >= 0; i--) {
            Spieler s = raus.get(i);
            // Exit numbers count up from 1 in order of elimination; platz() turns them into
            // places, so with 30 entrants the first one out (exit 1) finishes 30th.
            s.austritt = ++ausgeschieden;
            s.stack = 0;

            entferneVomTisch(s);
            Spieler taeter = s.besiegtVon;
            s.besiegtVon = null;
            if (taeter != null && taeter != s) {
                // Die Haelfte des Kopfgelds wird sofort gesichert, der Rest
                // kommt auf den Kopf des Taeters.
                long beute = s.bountyKopf;
                // The bounty is split with integer division, so the odd coin goes onto the
                // eliminator's head: a head of 20,001 gives 10,000 now and 10,001 on the head.
                long sofort = beute / 2;
                long aufDenKopf = beute - sofort;
                taeter.kopfgeld += sofort;
                taeter.bountyKopf += aufDenKopf;
                s.bountyKopf = 0;
                taeter.knockouts++;
                notiere(String.format("%s wirft %s hinaus: %,d Coins sofort, %,d auf den eigenen Kopf "
                                + "(jetzt %,d gesichert, %,d auf dem Kopf)",
                        taeter.name, s.name, sofort, aufDenKopf, taeter.kopfgeld, taeter.bountyKopf));
            } else {
                // A player busted with no recorded eliminator, or one marked as his own
                // eliminator, leaves his whole head bounty in this unclaimed total, which bilanz()
                // counts as paid out.
                herrenlos += s.bountyKopf;
                s.bountyKopf = 0;
                EvtaNo.LOGGER.warn("VegasCraft: tournament bounty for {} had no claimant", s.name);
            }

            int p = platz(s);
            long geld = auszahlung(p);
            notiere(String.format("%s scheidet aus auf Platz %d%s", s.name, p,
                    geld > 0 ? String.format(" - %,d Coins", geld) : " (ohne Geld)"));
            // The player finishing just outside the paid places bursts the bubble; everyone
            // eliminated after him is paid.
            if (p == bezahltePlaetze + 1) {
                notiere("BUBBLE geplatzt - ab jetzt ist jeder im Geld");
            }
        }

        // Empty tables are dropped, but the size check keeps the list non-empty. The check is made
        // per element, so when every table is empty the last one tested survives.
        tische.removeIf(t -> t.sitzend.isEmpty() && tische.size() > 1);
        return true;
    }

    /** Loest ueberzaehlige Tische auf, kleinste zuerst, und verteilt deren Spieler neu. */
    private boolean breche() {
        // Enough tables are kept for all live players at six seats each, and always at least one.
        int noetig = Math.max(1, (int) Math.ceil(lebende() / (double) PLAETZE));
        boolean etwas = false;
        while (tische.size() > noetig) {
            Tisch weg = null;
            // The table with the fewest players and no engine hand running is broken up first; a
            // tie goes to the earliest in the list.
            for (Tisch t : tische) {
                if (t.engine != null && t.engine.running()) continue;
                if (weg == null || t.sitzend.size() < weg.sitzend.size()) weg = t;
            }
            if (weg == null) break;
            tische.remove(weg);
            List<Spieler> um = new ArrayList<>(weg.sitzend);
            weg.sitzend.clear();
            for (Spieler s : um) {
                setzeAnDenTisch(s);
                s.versetzt = true;
                notiere(s.name + " wurde an Tisch " + s.tisch + " versetzt"
                        + " (Tisch " + weg.nummer + " aufgeloest)");
            }
            if (!um.isEmpty()) etwas = true;
        }
        return etwas;
    }

    private boolean gleicheAus() {
        if (tische.size() < 2) return false;
        boolean etwas = false;
        // The number of rounds is capped at twelve moves per call. The tables are balanced further
        // on later ticks.
        for (int runde = 0; runde < PLAETZE * 2; runde++) {
            // Vom vollsten an den leersten Tisch, bis sich die Tische um hoechstens einen unterscheiden.
            Tisch gross = null, klein = null;
            for (Tisch t : tische) {
                if (gross == null || t.sitzend.size() > gross.sitzend.size()) gross = t;
                if (klein == null || t.sitzend.size() < klein.sitzend.size()) klein = t;
            }
            if (gross == null || klein == null) break;
            if (gross.sitzend.size() - klein.sitzend.size() <= 1) break;
            // If the emptiest table is already full, nothing is moved.
            if (klein.sitzend.size() >= PLAETZE) break;
            // A running engine hand at the fullest table is finished first.
            if (gross.engine != null && gross.engine.running()) break;

            // A random player is moved from the fullest table so the button positions do not
            // decide who moves.
            Spieler s = gross.sitzend.remove(rand.nextInt(gross.sitzend.size()));
            klein.sitzend.add(s);
            s.tisch = klein.nummer;
            s.versetzt = true;
            notiere(s.name + " wurde an Tisch " + klein.nummer + " versetzt (Ausgleich)");
            etwas = true;
        }
        return etwas;
    }

    // Setzt an einen zufaelligen der am wenigsten besetzten offenen Tische, sonst an einen neuen.
    private void setzeAnDenTisch(Spieler s) {
        List<Tisch> offen = new ArrayList<>();
        int kleinste = Integer.MAX_VALUE;
        for (Tisch t : tische) {
            if (t.sitzend.size() >= PLAETZE) continue;
            if (t.sitzend.size() < kleinste) {
                kleinste = t.sitzend.size();
                offen.clear();
            }
            if (t.sitzend.size() == kleinste) offen.add(t);
        }
        Tisch ziel;
        if (offen.isEmpty()) {
            // A new table is opened only when every table is full; table numbers are never reused.
            ziel = new Tisch(++naechsteTischnummer);
            tische.add(ziel);
        } else {
            ziel = offen.get(rand.nextInt(offen.size()));
        }
        ziel.sitzend.add(s);
        s.tisch = ziel.nummer;
    }

    private void entferneVomTisch(Spieler s) {
        for (Tisch t : tische) if (t.sitzend.remove(s)) break;
        s.tisch = -1;
    }

    public long auszahlung(int platz) {
        if (platz < 1 || platz > bezahltePlaetze) return 0;
        if (platz == 1) {
            // Der Sieger bekommt, was nach allen anderen Plaetzen uebrig bleibt.
            long rest = preispool;
            // First place is the prize pool minus the rounded payouts of every other paid place,
            // so rounding never makes the payout total differ from the pool.
            for (int p = 2; p <= bezahltePlaetze; p++) rest -= auszahlung(p);
            return Math.max(0, rest);
        }
        // The case for place 1 is never reached because of the early return above; 0.235 only
        // takes part through the sum for the rest.
        double anteil = switch (platz) {
            case 1 -> 0.235; case 2 -> 0.150; case 3 -> 0.110;
            case 4 -> 0.082; case 5 -> 0.063; case 6 -> 0.049;
            default -> 0;
        };
        if (anteil == 0) {
            // Ab Platz 7 wird der Rest linear fallend verteilt.
            double rest = 1.0 - 0.235 - 0.150 - 0.110 - 0.082 - 0.063 - 0.049;
            int n = Math.max(1, bezahltePlaetze - 6);
            int i = platz - 7;
            // Linear weights from 2.0 down to 1.0 average 1.5, so the n shares add up to exactly
            // the rest. Example with n = 3: weights 2.0, 1.5 and 1.0 over a sum of 4.5.
            double gewichtSumme = n * 1.5;
            // A single place beyond the sixth takes the average weight 1.5, so it gets the whole
            // rest.
            double gewicht = n <= 1 ? 1.5 : 2.0 - (double) i / (n - 1);
            anteil = rest * gewicht / gewichtSumme;
        }
        return Math.round(preispool * anteil);
    }

    public static final class Spieler {
        public final UUID id;
        public final String name;
        public final boolean bot;
        public long stack;
        public long vorStack;
        /** Reihenfolge des Ausscheidens, 0 = noch im Turnier. */
        public int austritt;
        public int tisch = -1;
        public boolean versetzt;
        /** Bereits gesichertes Kopfgeld. */
        public long kopfgeld;
        /** Kopfgeld, das auf dem eigenen Kopf liegt. */
        public long bountyKopf;
        public int knockouts;
        public boolean abgerechnet;
        public int rebuys;
        public int face = -1;
        /** Wer diesen Spieler leergespielt hat. */
        public Spieler besiegtVon;
        public boolean lebt() { return austritt == 0 && stack > 0; }

        public Spieler(UUID id, String name, boolean bot, long stack) {
            this.id = id;
            this.name = name;
            this.bot = bot;
            this.stack = stack;
        }
    }

    /** Ein Tisch; die Engine existiert nur, solange ein Zuschauer dort sitzt. */
    public static final class Tisch {
        public final int nummer;
        public final List<Spieler> sitzend = new ArrayList<>(PLAETZE);
        public PokerTable engine;

        Tisch(int nummer) { this.nummer = nummer; }

        /** Ob ein echter, zuschauender Spieler an diesem Tisch sitzt. */
        public boolean beobachtet() {
            for (Spieler s : sitzend) {
                // Bots and players without an id never count as spectators.
                if (s.bot || s.id == null) continue;
                if (ZUSCHAUT.test(s.id)) return true;
            }
            return false;
        }
    }

    private final Klasse klasse;
    private final Random rand;
    private final List<Spieler> alle = new ArrayList<>();
    private final List<Tisch> tische = new ArrayList<>();
    private int naechsteTischnummer;
    private int ticks;
    private int stufe;
    private int ausgeschieden;
    private long herrenlos;
    private int rebuysGesamt;
    private int eintritte;
    private long nichtAusgezahlt;
    private boolean laeuft;
    private long preispool;
    private int bezahltePlaetze;
    private final List<String> ereignisse = new ArrayList<>();

    public Tournament(Random rand) {
        this(Klasse.GOLD, rand);
    }

    public Tournament(Klasse klasse, Random rand) {
        this.klasse = klasse;
        this.rand = rand;
    }

    public Klasse klasse() { return klasse; }

    public long buyIn() { return klasse.buyIn; }

    public long kopfgeldWert() { return klasse.kopfgeld(); }

    public int rebuyLimit() { return klasse.rebuys; }

    /**
     * Nimmt einen Spieler freiwillig aus dem laufenden Turnier. Sein
     * Kopfgeld wird nicht ausgezahlt.
     */
    public boolean austreten(Spieler s) {
        if (!laeuft || s == null || s.austritt != 0) return false;
        s.austritt = ++ausgeschieden;
        s.stack = 0;
        s.vorStack = 0;
        // A player who leaves voluntarily forfeits his head bounty but keeps the bounty he has
        // already secured.
        nichtAusgezahlt += s.bountyKopf;
        s.bountyKopf = 0;
        entferneVomTisch(s);
        return true;
    }

    // Prueft, ob ein echter Spieler gerade zuschaut.
    private static volatile Predicate<UUID> ZUSCHAUT =
            id -> true;

    /** Bots, Spieler ohne Id und zuschauende Spieler nehmen an geschaetzten Haenden teil. */
    private static boolean spieltMit(Spieler s) {
        return s.bot || s.id == null || ZUSCHAUT.test(s.id);
    }

    /** Setzt den Zuschauer-Test; {@code null} laesst jeden als zuschauend gelten. */
    public static void setZuschauerTest(Predicate<UUID> test) {
        ZUSCHAUT = test == null ? id -> true : test;
    }

    /** Entfernt den lebenden Bot mit dem kleinsten Stack ganz aus dem Turnier. */
    public boolean machePlatz() {
        if (!laeuft) return false;
        Spieler weg = null;
        for (Spieler s : alle) {
            if (!s.bot || !s.lebt()) continue;
            if (weg == null || s.stack < weg.stack) weg = s;
        }
        if (weg == null) return false;
        entferneVomTisch(weg);
        alle.remove(weg);
        // The removed bot's stack leaves the tournament with it, so the chips in play shrink.
        nichtAusgezahlt += weg.bountyKopf + weg.kopfgeld;
        notiere(String.format("%s macht einen Platz frei (%,d Chips verlassen das Turnier)", weg.name, weg.stack));
        return true;
    }

    /** Meldet einen Spieler an; laeuft das Turnier schon, nur waehrend der Nachmeldung. */
    public boolean anmelden(UUID id, String name, boolean bot) {
        if (laeuft && !anmeldungOffen()) return false;
        Spieler s = new Spieler(id, name, bot, START_STACK);
        s.bountyKopf = klasse.kopfgeld();
        alle.add(s);
        preispool += klasse.preispoolAnteil();
        eintritte++;
        // The number of paid places is recomputed on every sign-up. Example: 21 entrants × 0.15 =
        // 3.15, rounded up to 4.
        bezahltePlaetze = Math.max(1, (int) Math.ceil(alle.size() * bezahlteQuote()));
        if (laeuft) {
            setzeAnDenTisch(s);
            notiere(name + " kauft sich nach (Stufe " + (stufe + 1) + ")");
        }
        return true;
    }

    /** Rebuy ist nur fuer ausgeschiedene echte Spieler ausserhalb des Geldes moeglich. */
    public boolean darfRebuy(Spieler s) {
        return laeuft && s != null && !s.bot && s.austritt != 0 && s.rebuys < klasse.rebuys
                && anmeldungOffen() && auszahlung(platz(s)) == 0;
    }

    public boolean rebuy(Spieler s) {
        if (!laeuft || s == null || s.bot || s.austritt == 0) return false;
        if (s.rebuys >= klasse.rebuys || !anmeldungOffen()) return false;
        if (auszahlung(platz(s)) > 0) return false;

        // Die spaeter Ausgeschiedenen ruecken in der Reihenfolge nach.
        int weg = s.austritt;
        // Later exits move down one so the exit numbers stay without gaps once this player is back
        // in play.
        for (Spieler k : alle) if (k.austritt > weg) k.austritt--;

        s.austritt = 0;
        ausgeschieden--;
        s.stack = START_STACK;
        s.vorStack = START_STACK;
        s.abgerechnet = false;
        s.besiegtVon = null;
        s.rebuys++;
        rebuysGesamt++;
        s.bountyKopf = klasse.kopfgeld();
        preispool += klasse.preispoolAnteil();
        setzeAnDenTisch(s);
        notiere(String.format("%s kauft sich zurueck (%d von %d) und sitzt an Tisch %d mit %,d Chips",
                s.name, s.rebuys, klasse.rebuys, s.tisch, s.stack));
        return true;
    }

    public void starte() {
        if (laeuft) return;
        laeuft = true;
        ticks = 0;
        stufe = 0;
        bezahltePlaetze = Math.max(1, (int) Math.ceil(alle.size() * bezahlteQuote()));

        // Zufaellige Sitzordnung.
        List<Spieler> misch = new ArrayList<>(alle);
        Collections.shuffle(misch, rand);
        for (Spieler s : misch) setzeAnDenTisch(s);
        notiere(String.format("Turnier gestartet: %d Teilnehmer, %d Tische, %d bezahlte Plaetze, Preispool %,d", alle.size(), tische.size(), bezahltePlaetze, preispool));
    }

    /** Vor dem Start immer offen, danach bis zum Ende der Nachmeldung und solange noch Bots leben. */
    public boolean anmeldungOffen() {
        if (!laeuft) return true;
        // Late registration closes early once no live bots remain.
        return spielzeit() <= LATE_REG_TICKS && lebendeBots() > 0;
    }

    public int lebendeBots() {
        int n = 0;
        for (Spieler s : alle) if (s.bot && s.lebt()) n++;
        return n;
    }

    public int echte() {
        int n = 0;
        for (Spieler s : alle) if (!s.bot) n++;
        return n;
    }

    /** Verbleibende Ticks der Nachmeldung. */
    public int lateRegRest() {
        return Math.max(0, LATE_REG_TICKS - ticks);
    }

    public boolean tick() {
        if (!laeuft) return false;
        ticks++;
        boolean etwas = false;
        // The blind level follows playing time and stops at the last level. Example: tick 20,000
        // divided by 9,600 gives level index 2, blinds 100/200.
        int neueStufe = Math.min(STUFEN.length - 1, spielzeit() / STUFE_TICKS);
        if (neueStufe != stufe) {
            stufe = neueStufe;
            Stufe st = STUFEN[stufe];
            notiere(String.format("Blinds steigen auf %,d/%,d%s", st.sb(), st.bb(),
                    st.ante() > 0 ? String.format(" (Ante %,d)", st.ante()) : ""));
            etwas = true;
        }

        // Beobachtete Tische laufen ueber die Engine, alle anderen werden geschaetzt.
        for (Tisch t : new ArrayList<>(tische)) {
            if (t.beobachtet()) {
                if (stelleEngine(t)) etwas = true;
            } else if (t.engine != null && t.engine.running()) {
                // Eine laufende Hand wird noch zu Ende gespielt.
                etwas = true;
            } else {
                if (t.engine != null) {
                    uebernimm(t);
                    t.engine = null;
                }
                // A table with fewer than two players is not estimated.
                if (t.sitzend.size() >= 2 && schaetzeTisch(t)) etwas = true;
            }
        }
        // Busted players are removed before tables are broken up and balanced, so those steps only
        // count the live players still seated.
        if (raeumeAuf()) etwas = true;
        if (breche()) etwas = true;
        if (gleicheAus()) etwas = true;
        return etwas;
    }

    public int ticks() { return ticks; }

    public int stufe() { return stufe; }

    public Stufe aktuelleStufe() { return STUFEN[stufe]; }

    public int spielzeit() { return ticks; }

    public int bisNaechsteStufe() {
        return STUFE_TICKS - (spielzeit() % STUFE_TICKS);
    }

    public int teilnehmer() { return alle.size(); }

    public boolean bubble() { return lebende() == bezahltePlaetze + 1; }

    public int lebende() {
        int n = 0;
        for (Spieler s : alle) if (s.lebt()) n++;
        return n;
    }

    public Spieler beende() {
        laeuft = false;
        for (Spieler s : alle) {
            // The first live player in registration order is declared the winner. The method is
            // meant for when only one player is left.
            if (s.lebt()) {
                s.austritt = ++ausgeschieden;
                // Der Sieger bekommt auch das Kopfgeld auf seinem eigenen Kopf.
                s.kopfgeld += s.bountyKopf;
                s.bountyKopf = 0;
                notiere(String.format("%s gewinnt das Turnier - %,d Coins Preisgeld und %,d Coins Kopfgeld"
                                + " aus %d Knockouts (eigenes Kopfgeld eingeschlossen)",
                        s.name, auszahlung(1), s.kopfgeld, s.knockouts));
                return s;
            }
        }
        return null;
    }

    public void abbrechen() {
        if (!laeuft) return;
        laeuft = false;

        // Das Kopfgeld der noch Lebenden wird nicht ausgezahlt.
        for (Spieler s : alle) {
            if (s.lebt()) {
                nichtAusgezahlt += s.bountyKopf;
                s.bountyKopf = 0;
            }
        }
        notiere(String.format("Turnier abgebrochen - %d Spieler standen noch, %,d Coins Kopfgeld bleiben auf ihren Koepfen liegen", lebende(), nichtAusgezahlt));
    }

    public long nichtAusgezahlt() { return nichtAusgezahlt; }

    public boolean vorbei() { return laeuft && lebende() <= 1; }

    public int rang(Spieler wer) {
        int besser = 1;
        for (Spieler s : alle) {
            if (!s.lebt()) continue;
            if (s.stack > wer.stack) besser++;
        }
        return besser;
    }

    public boolean finaltisch() { return lebende() <= PLAETZE; }

    /** Lebende Spieler stehen auf dem schlechtesten noch offenen Platz. */
    public int platz(Spieler s) {
        if (s.austritt == 0) return lebende();
        // A later exit gives a better place: with 20 entrants, exit number 20 is place 1.
        return teilnehmer() - s.austritt + 1;
    }

    public long kopfgeld() {
        return klasse.kopfgeld();
    }

    public long kopfgeldTopf() {
        // Every entry and every rebuy adds one bounty to the total.
        return (eintritte + rebuysGesamt) * klasse.kopfgeld();
    }

    public int eintritte() { return eintritte; }

    public int rebuysGesamt() { return rebuysGesamt; }

    public long herrenlos() { return herrenlos; }

    /** Eingenommene Buy-Ins abzueglich aller Auszahlungen und einbehaltenen Kopfgelder. */
    public long bilanz() {
        long ausgezahlt = herrenlos + nichtAusgezahlt;
        for (int p = 1; p <= bezahltePlaetze; p++) ausgezahlt += auszahlung(p);
        for (Spieler s : alle) ausgezahlt += s.kopfgeld;
        // Buy-ins taken in minus all payouts for paid places, bounties already secured, and
        // unclaimed or unpaid bounties.
        return (eintritte + rebuysGesamt) * klasse.buyIn - ausgezahlt;
    }

    public long preispool() { return preispool; }

    public int bezahltePlaetze() { return bezahltePlaetze; }

    public List<Tisch> tische() { return tische; }

    public List<Spieler> alle() { return alle; }

    public boolean laeuft() { return laeuft; }

    public List<String> ereignisse() { return ereignisse; }

    // Zeitstempel in Minuten:Sekunden bei 20 Ticks pro Sekunde.
    private void notiere(String was) {
        // With 20 ticks per second, tick 2,500 shows as [02:05].
        ereignisse.add(String.format("[%02d:%02d] %s", ticks / 20 / 60, ticks / 20 % 60, was));
    }
}

/*
 * Picks each bot's poker action from the table state. decide first builds a Read snapshot with
 * read (equity, made strength, draws, board texture, position, stack depth in big blinds,
 * committed share, pot odds and persona). It then routes to pushFold for stacks of at most 12 BB,
 * to preflop while the board is empty, to unopened when nothing is owed, and otherwise to
 * facingBet. These branches share the sizing helpers sizing, sizeBet, erhoehe and raiseTo, and
 * they update table-owned state: self image, hand plan and bluff balance. The public volatile
 * tuning fields and the static counter arrays are shared by every table; PLAN, STORY and BLUFF_LOG
 * change only while messen is set.
 */
package com.evtano.poker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * Entscheidungslogik der Bots: liest aus dem Tisch den Kontext (Hand, Board, Einsatz, Stacktiefe,
 * Gegnerzahl, Position, Persona) und gibt einen Zug samt Zielbetrag aus.
 */
public final class PokerBot {

    /** Denkpause vor dem Zug: Mindestdauer und zufaellige Spanne in Millisekunden. */
    public static final long THINK_MIN_MS = 900;
    /**
     * Together with THINK_MIN_MS this makes thinkMillis return a value in [900, 1800) ms.
     */
    public static final long THINK_SPREAD_MS = 900;

    /**
     * For RAISE and ALL_IN, target is the seat's total bet after the move (bet plus added chips,
     * capped at bet plus stack). CHECK, CALL and FOLD carry 0.
     */
    public record Move(PokerTable.Act act, long target) {
    }

    /**
     * Hand-Staerke je Kategorie des Sieben-Karten-Evaluators, von 0 (Hohe Karte) bis 9 (Royal Flush).
     */
    private static final double[] CATEGORY_STRENGTH = {0.12, 0.30, 0.48, 0.62, 0.74, 0.84, 0.90, 0.96, 0.99, 1.00};
    public static final double SEMI_STRONG = 0.55;
    public static final double STRONG = 0.80;
    /** Bis zu so vielen BB spielt er Push-Fold, darueber das Standardschema. */
    private static final double PUSH_FOLD_BB = 12.0;
    /** Anteil des eigenen Geldes im Pot, ab dem er (geteilt durch die Sturheit) als gebunden gilt. */
    private static final double COMMITTED_SHARE = 0.45;
    /** Zugabe auf den Preis, ab der er in der Push-Fold-Stufe mitgeht. */
    public static volatile double MITGEH_PUFFER = 0.03;
    /** Obergrenze des Zuschlags auf die Pot-Odds. */
    private static final double SURCHARGE_CAP = 0.10;
    /** Pot-Odds-Anteil, bis zu dem ein Einsatz als klein gilt. */
    private static final double SMALL_BET_ODDS = 0.30;
    /** Staerke-Boden fuer den Push vor dem Flop. */
    private static final double PUSH_FLOOR_PREFLOP = 0.40;
    /** Staerke-Boden fuer den Push auf dem Brett. */
    private static final double PUSH_FLOOR_POSTFLOP = 0.38;

    /**
     * Only static methods and fields; no instances are made.
     */
    private PokerBot() {}

    /**
     * A nextDouble of 0.5 gives 900 + 450 = 1350 ms.
     */
    public static long thinkMillis(Random random) {
        return THINK_MIN_MS + (long) (random.nextDouble() * THINK_SPREAD_MS);
    }

    /**
     * Snapshot for one decision. invested is the share of the seat's chips already in the pot,
     * potOdds is toCall/(pot+toCall), and stackBB is the stack in big blinds.
     */
    public record Read(double equity, double made, HandReading.Draws draws, BoardTexture texture, Position position,
            double positionScore, int opponents, double toughest, double stackBB, double invested, boolean committed,
            long toCall, double potOdds, Persona persona) {
    }

    /**
     * Builds the Read once per decision, so every branch of decide works from the same equity
     * sample.
     */
    private static Read read(PokerTable table, int seat, Random random) {
        PokerTable.Seat s = table.seat(seat);
        // Big blind and pot are floored at 1 and one big blind, so stackBB and potOdds never
        // divide by zero.
        long bb = Math.max(1L, table.bigBlind());
        long pot = Math.max(bb, table.pot());
        long toCall = table.toCall(seat);
        List<Card> board = table.board();
        // At least one opponent is assumed even if the live count says otherwise, which keeps the
        // per-opponent surcharges non-negative.
        int opponents = Math.max(1, table.liveSeats() - 1);
        BoardTexture texture = BoardTexture.read(board);
        double made = madeStrength(table, seat);
        // Draws are read only on flop and turn. Preflop and river get an empty Draws with zero
        // outs.
        HandReading.Draws draws = !board.isEmpty() && board.size() < 5 ? HandReading.read(s.hole, board)
                : new HandReading.Draws(0, 0, false);
        double toughest = RangeRead.toughestOpponent(table, seat);
        // Mit Gegnerspektren rechnet er gegen diese, sonst gegen zufaellige Haende.
        double[] spektren = OpponentModel.rangesFor(table, seat);
        // The first form is used when OpponentModel returns no ranges; the second gets one range
        // value per opponent.
        double equity = spektren.length == 0 ? Equity.of(s.hole, board, opponents, 0.0, random)
                : Equity.of(s.hole, board, spektren, random);
        // With committed 300 and stack 700, invested is 0.3. The committed flag needs invested >=
        // 0.45 / stubbornness, so a stubbornness of 1.5 lowers the bar to 0.30 and this seat
        // counts as committed.
        double invested = (double) s.committed / Math.max(1L, s.committed + s.stack);
        Persona persona = s.name == null ? Persona.AVERAGE : Persona.of(s.name);
        // Pot odds example: toCall 100 into a pot of 300 gives 100/400 = 0.25. With nothing to
        // call the value is 0.
        return new Read(equity, made, draws, texture, Position.of(table, seat), Position.score(table, seat), opponents,
                toughest, (double) s.stack / bb, invested, invested >= COMMITTED_SHARE / persona.stubbornness(),
                toCall, toCall <= 0L ? 0.0 : (double) toCall / (pot + toCall), persona);
    }

    private static double rangeFloor(double toughest) {
        if (toughest <= 0.38) {
            return 0.0;
        }
        double over = toughest - 0.38;
        return Math.min(0.55, over * 1.1);
    }

    /**
     * Returns CHECK with target 0 for an empty, folded or all-in seat, or when fewer than two hole
     * cards are dealt. Otherwise exactly one of four branches chooses the move.
     */
    public static Move decide(PokerTable table, int seat, Random random) {
        PokerTable.Seat s = table.seat(seat);
        if (s == null || s.folded || s.allIn) {
            return new Move(PokerTable.Act.CHECK, 0L);
        }
        if (s.hole.size() < 2) {
            return new Move(PokerTable.Act.CHECK, 0L);
        }
        Read r = read(table, seat, random);
        // The push-fold test comes before the street test, so short stacks use push-fold both
        // preflop and postflop.
        if (r.stackBB() <= PUSH_FOLD_BB) {
            return pushFold(table, s, seat, r, random);
        }
        if (table.board().isEmpty()) {
            return preflop(table, s, seat, r, random);
        }
        // From the flop on, no outstanding amount means the seat may bet first; any positive
        // toCall means it faces a bet.
        if (r.toCall() <= 0L) {
            return unopened(table, s, seat, r, random);
        }
        return facingBet(table, s, seat, r, random);
    }

    /**
     * Preflop mit dem Standard-Schema: Position, Gegner und Raises vor ihm bestimmen die zwei
     * Schwellen (offener Raise / Mitgehen).
     */
    private static Move preflop(PokerTable table, PokerTable.Seat s, int seat, Read r, Random random) {
        // Preflop the hand is judged by its fixed preflop strength, not by the sampled equity in
        // r.
        double t = Equity.preflopStrength(s.hole);
        long bb = Math.max(1L, table.bigBlind());
        long pot = Math.max(bb, table.pot());
        // Counts the preflop raises of every other seat, so raises already behind the action also
        // raise the thresholds.
        int raisesBefore = 0;
        for (int i = 0; i < PokerTable.SEATS; i++) {
            if (i != seat) {
                raisesBefore += table.preflopRaises(i);
            }
        }
        // Jeder Raise der anderen hebt beide Schwellen an.
        double openT = r.position().raiseLine - Position.NACHLASS + raisesBefore * ZUSCHLAG_RAISE;
        // Two earlier raises add 0.14 to the open threshold and 0.09 to the call threshold, before
        // persona scaling.
        double callT = r.position().callLine - Position.NACHLASS + raisesBefore * ZUSCHLAG_CALL;
        // Tightness scales the thresholds after the raise surcharge, so a tight persona feels each
        // raise more.
        openT *= r.persona().tightness();
        callT *= r.persona().tightness();
        // Added after scaling, this is 0.01 per opponent beyond two: four opponents add 0.02,
        // whatever the tightness.
        callT += Math.max(0, r.opponents() - 2) * 0.01;

        // A raise needs chips left over after calling; otherwise only call or fold remain.
        boolean canRaise = s.stack > r.toCall();
        // Ungeoeffnet: niemand hat erhoeht und der Einsatz steht nicht ueber dem Big Blind.
        boolean ungeoeffnet = raisesBefore == 0 && table.currentBet() <= bb;
        // Counts seats still in with at least a big blind posted and no preflop raise. These are
        // callers of the blind, and the blind itself also matches the test.
        int limper = 0;
        if (ungeoeffnet) {
            for (int i = 0; i < PokerTable.SEATS; i++) {
                PokerTable.Seat o = table.seat(i);
                if (o != null && i != seat && !o.folded && o.bet >= bb && table.preflopRaises(i) == 0) {
                    limper++;
                }
            }
            // Der Big Blind selbst zaehlt nicht als Limper.
            limper = Math.max(0, limper - 1);
        }

        // Raising needs both the open threshold and chips beyond the call.
        if (t >= openT && canRaise) {
            if (ungeoeffnet && s.stack > bb) {
                // Knapp ueber der Raise-Schwelle limpt er manchmal spekulativ, mit Monstern stellt er
                // manchmal eine Falle.
                boolean spekulativ = t < openT + 0.14 && random.nextDouble() < LIMP_STATT_RAISE;
                // Short-circuit evaluation draws the random number only when the earlier condition
                // holds, so how many numbers are consumed depends on the hand.
                boolean falle = t > 0.90 && random.nextDouble() < LIMP_FALLE;
                if (spekulativ || falle) {
                    // A limp records size 0 on street 0 in the self image, so later story logic
                    // sees no claimed preflop bet.
                    table.selfImage().notiere(seat, 0, 0f);
                    return r.toCall() <= 0L ? new Move(PokerTable.Act.CHECK, 0L) : new Move(PokerTable.Act.CALL, 0L);
                }
            }
            // The base fraction lies in [0.55, 0.90) and is damped per earlier raise. One raise
            // and a draw of 0.5 give 0.725 / 1.45 = 0.5.
            double gr = (0.55 + random.nextDouble() * 0.35) / (1.0 + raisesBefore * RERAISE_DAEMPFUNG);
            table.selfImage().notiere(seat, 0, (float) gr);
            // The pot fraction is scaled by aggression, rounded to whole big blinds, and never
            // below the table's minimum raise.
            long openTo = Math.max(table.minRaise(), sizeBet(pot, gr * r.persona().aggression(), bb));
            // Sehr gute Hand mit schmalem Stack: gelegentlich gleich all in.
            if (t > 0.86 && r.stackBB() < 25.0 && random.nextDouble() < 0.35) {
                // Target bet plus stack is the whole stack, so raiseTo returns ALL_IN.
                return raiseTo(s, s.bet + s.stack);
            }
            // The chips needed to match plus openTo. raiseTo adds s.bet again, so currentBet 100,
            // s.bet 50 and openTo 300 give ziel 350 and target 400.
            long ziel = table.currentBet() - s.bet + openTo;
            // Stackbremse: einen zu grossen Anteil des Stacks setzt nur eine sehr starke Hand.
            if (ziel > s.stack * STACK_BREMSE && t < 0.86) {
                // The stack brake compares ziel with the remaining stack only. With stack 500,
                // ziel 300 exceeds 275, so a hand below 0.86 checks or calls instead of raising.
                return r.toCall() <= 0L ? new Move(PokerTable.Act.CHECK, 0L) : new Move(PokerTable.Act.CALL, 0L);
            }
            return raiseTo(s, ziel);
        }

        // No raise and nothing owed: checking is free, so it never folds here.
        if (r.toCall() <= 0L) {
            return new Move(PokerTable.Act.CHECK, 0L);
        }
        // Same formula as r.potOdds, with the pot floored at one big blind; it is used only for
        // the blind defence below.
        double potOdds = (double) r.toCall() / Math.max(1L, r.toCall() + pot);
        if (t >= callT) {
            return new Move(PokerTable.Act.CALL, 0L);
        }
        // Ungeoeffneter Pot: zum Big Blind limpt er mit niedrigerer Schwelle, die je Limper sinkt.
        if (ungeoeffnet && r.toCall() <= bb && s.stack > r.toCall()) {
            // With callT 0.5 and two limpers the limp bar is 0.5 × 0.62 − 0.06 = 0.25.
            double mitSchwelle = callT * LIMP_ANTEIL - limper * LIMP_JE_LIMPER;
            if (t >= mitSchwelle) {
                return new Move(PokerTable.Act.CALL, 0L);
            }
        }
        // Blind-Verteidigung gegen einen billigen Einsatz.
        if (r.position() == Position.BLIND && potOdds < 0.12 && t > callT * 0.72) {
            // Pot odds under 12% let the blind call with a hand above 72% of the normal call
            // threshold.
            return new Move(PokerTable.Act.CALL, 0L);
        }
        return new Move(PokerTable.Act.FOLD, 0L);
    }

    /** Beobachter fuer Push-Fold-Entscheidungen unter 3BB; inaktiv, solange nichts gesetzt ist. */
    public static volatile Consumer<String> KURZ_SPUR = null;

    /** Schaltet die Zaehler der Auswertung ein. */
    public static volatile boolean messen;

    /** Push-Fold bei flachen Stacks: all in, wenn die Hand die Schwelle erreicht, sonst mitgehen oder folden. */
    private static Move pushFold(PokerTable table, PokerTable.Seat s, int seat, Read r, Random random) {
        // Preflop the fixed preflop strength is compared; postflop the sampled equity serves as
        // the hand value.
        double t = table.board().isEmpty() ? Equity.preflopStrength(s.hole) : r.equity();
        // Je groesser der Stack, desto staerker muss die Hand sein; spaete Position senkt die Schwelle.
        double s0 = 0.30 + r.stackBB() / PUSH_FOLD_BB * 0.24;
        // Each unit of position score lowers the push threshold by 0.20.
        s0 -= r.positionScore() * 0.20;
        // Opponents whose range reads above 0.38 raise the threshold by 0.35 per point above it.
        s0 += Math.max(0.0, r.toughest() - 0.38) * 0.35;
        // Jeder weitere Gegner hebt die Schwelle an.
        s0 += Math.max(0, r.opponents() - 1) * 0.125;
        // Tightness scales the whole threshold before the floor applies, so no persona can push
        // below the floor.
        s0 *= r.persona().tightness();
        // Boden: gebunden reicht die halbe Schwelle.
        double boden = table.board().isEmpty() ? PUSH_FLOOR_PREFLOP : PUSH_FLOOR_POSTFLOP;
        // A committed seat has its floor halved, from 0.40 to 0.20 preflop and from 0.38 to 0.19
        // postflop.
        s0 = Math.max(s0, r.committed() ? boden * 0.5 : boden);
        // The decision is made first, and the trace below only reports it without changing the
        // move.
        Move zug = waehle(table, s, r, t, s0);
        // The volatile observer is read once into a local, so a concurrent reset to null cannot
        // strike between the check and accept.
        Consumer<String> spur = KURZ_SPUR;
        if (spur != null && r.stackBB() < 3.0) {
            long einsatz = Math.min(r.toCall(), s.stack);
            // Uses the unfloored table pot, unlike Read. With no call amount the price is reported
            // as 0.
            double preis = einsatz <= 0 ? 0.0 : (double) einsatz / (table.pot() + einsatz);
            // Locale.ROOT fixes the decimal point in the trace whatever the default locale.
            spur.accept(String.format(Locale.ROOT,
                    "%.2fBB hand=%.3f eq=%.3f need=%.3f toCall=%d pot=%d preis=%.3f geg=%d -> %s",
                    r.stackBB(), t, r.equity(), s0, r.toCall(), table.pot(), preis, r.opponents(), zug.act()));
        }
        return zug;
    }

    /**
     * Die Entscheidung der Push-Fold-Stufe ohne Nebenwirkung: Allin, Checken, Mitgehen oder Folden
     * nach Handstaerke, Schwelle und Preis des Einsatzes.
     */
    private static Move waehle(PokerTable table, PokerTable.Seat s, Read r, double t, double s0) {
        // Reaching the threshold always shoves, whether facing a bet or not.
        if (t >= s0) {
            return new Move(PokerTable.Act.ALL_IN, s.bet + s.stack);
        }
        if (r.toCall() <= 0L) {
            return new Move(PokerTable.Act.CHECK, 0L);
        }
        // Calls larger than the stack cost only the stack. toCall 400, stack 250 and pot 750 give
        // a price of 250/1000 = 0.25, so equity must reach 0.28.
        long einsatz = Math.min(r.toCall(), s.stack);
        double preis = (double) einsatz / (table.pot() + einsatz);
        if (r.equity() >= preis + MITGEH_PUFFER) {
            return new Move(PokerTable.Act.CALL, 0L);
        }
        // Kleiner Einsatz gemessen am Stack: mit brauchbarer Hand mitnehmen.
        if (r.toCall() * 6 <= s.stack && t > s0 * 0.72) {
            // A call of at most a sixth of the stack is taken with a hand above 72% of the push
            // threshold, even without the price.
            return new Move(PokerTable.Act.CALL, 0L);
        }
        return new Move(PokerTable.Act.FOLD, 0L);
    }

    /**
     * Mindest-Equity zum Mitgehen: Pot-Odds plus begrenzter Zuschlag fuer starke Gegner, gefaehrliches
     * Brett und mehrere Gegner, abzueglich Nachlass fuer Draws, Position und schon investiertes Geld.
     */
    private static double requiredEquity(PokerTable table, PokerTable.Seat s, Read r) {
        // Starts from the pot odds, the break-even equity for the call.
        double needed = r.potOdds();
        double zuschlag = 0.0;
        // Surcharges add up: toughest 0.58 adds 0.06, danger 0.5 adds 0.045, and three opponents
        // add 0.06.
        zuschlag += Math.max(0.0, r.toughest() - 0.38) * 0.30;
        zuschlag += r.texture().danger() * 0.09;
        zuschlag += Math.max(0, r.opponents() - 1) * 0.03;
        // The 0.165 from that example is capped at 0.10.
        needed += Math.min(SURCHARGE_CAP, zuschlag);
        // Starker Draw mit tiefem Stack: implizite Odds senken die Schwelle.
        if (r.draws().outs() >= 8 && r.stackBB() > 20.0 && table.board().size() < 5) {
            // At 40 BB the discount is 0.02 + 0.064 = 0.084. From 60 BB on the formula gives
            // 0.116, held to 0.10.
            needed -= Math.min(0.10, 0.02 + Math.min(60.0, r.stackBB()) * 0.0016);
        }
        needed -= r.positionScore() * 0.04;
        // Schon viel investiert und der Einsatz kostet wenig vom Stack: etwas billiger mitgehen.
        double callShare = (double) r.toCall() / Math.max(1L, s.stack);
        if (r.invested() > 0.25 && callShare < 0.35) {
            // With invested 0.5 and stubbornness 1 the bar drops by 0.14; the drop never exceeds
            // 0.2.
            needed -= Math.min(0.2, r.invested() * 0.28 * r.persona().stubbornness());
        }
        // Clamped to [0.03, 0.97] so that no discount makes calls free and no surcharge makes them
        // impossible.
        return Math.max(0.03, Math.min(0.97, needed));
    }

    /**
     * Handles streets from the flop on with nothing to call. It tries, in order, a value bet, a
     * planned continuation, the raiser story, a draw semibluff and a bluff, and otherwise checks.
     */
    private static Move unopened(PokerTable table, PokerTable.Seat s, int seat, Read r, Random random) {
        long bb = Math.max(1L, table.bigBlind());
        long pot = Math.max(bb, table.pot());
        // Three opponents and position score 0.5 give 0.52 + 0.11 − 0.05 = 0.58.
        double line = 0.52 + (r.opponents() - 1) * 0.055 - r.positionScore() * 0.10;
        line *= r.persona().tightness();
        if (r.equity() >= line) {
            // Lean grows with the margin over the line and with board danger, capped at 1, and
            // then sizing turns it into a pot fraction.
            double lean = Math.min(1.0, 0.3 + (r.equity() - line) * 1.6 + r.texture().danger() * 0.35);
            lean *= r.persona().aggression();
            // When allInJustified holds, 45% of these bets become a shove.
            if (allInJustified(r) && random.nextDouble() < 0.45) {
                table.selfImage().notiere(seat, strasse(table), 1.0f);
                return raiseTo(s, s.bet + s.stack);
            }
            // The size from sizing goes through the self image's passendZu for this seat, and its
            // result is used for booking and betting.
            float gr = table.selfImage().passendZu(seat, (float) sizing(lean, random));
            int str = strasse(table);
            // Booking comes first: bilanz files the size as value or bluff by equity 0.62, notiere
            // records it for the street, and fasse forms a plan only if none exists.
            bilanz(table, r, gr);
            table.selfImage().notiere(seat, str, gr);
            fasse(table, seat, str, r);
            return erhoehe(table, s, r, pot, bb, gr, false);
        }
        // Street index 0 to 3 from the board size.
        int strasse = strasse(table);
        // Ein auf einer frueheren Strasse gefasster Plan wird fortgeschrieben.
        if (strasse > 0 && table.handPlan().von(seat) != HandPlan.Absicht.KEINE) {
            // Captured before fortschreiben so a semibluff plan that turns into value on this
            // street can be counted.
            HandPlan.Absicht vorher = table.handPlan().von(seat);
            boolean gelegenheit = table.handPlan().neueGelegenheit(seat, strasse);
            table.handPlan().fortschreiben(seat, strasse, r.equity(), r.draws().outs());
            HandPlan.Absicht jetzt = table.handPlan().von(seat);
            if (misst() && vorher == HandPlan.Absicht.HALBBLUFF && jetzt == HandPlan.Absicht.WERT) {
                PLAN[4] += 1L;
            }
            if (misst() && gelegenheit) {
                PLAN[7] += 1L;
                if (jetzt == HandPlan.Absicht.WERT) {
                    PLAN[1] += 1L;
                }
            }
            // A bluff plan is dropped against a range reading above 0.54. The method then goes on
            // to the story, draw and bluff checks instead of returning.
            boolean gegenwehr = r.toughest() > 0.54;
            if (jetzt == HandPlan.Absicht.BLUFF && gegenwehr) {
                if (misst()) {
                    PLAN[6] += 1L;
                }
                table.handPlan().aufgeben(seat);
            } else if (random.nextDouble() < table.handPlan().weiterSetzen(seat) * r.persona().aggression()) {
                if (misst() && gelegenheit) {
                    PLAN[8] += 1L;
                    if (jetzt == HandPlan.Absicht.WERT) {
                        PLAN[2] += 1L;
                    }
                }
                // Value plans size with lean 0.62 and other plans with 0.42.
                float gr = table.selfImage()
                        .passendZu(seat, (float) sizing(jetzt == HandPlan.Absicht.WERT ? 0.62 : 0.42, random));
                // Non-value continuations need the bluff balance's approval. A refusal checks at
                // once and skips the remaining options.
                if (jetzt != HandPlan.Absicht.WERT && !table.bluffBalance().darfBluffen(gr, random)) {
                    return new Move(PokerTable.Act.CHECK, 0L);
                }
                bilanz(table, r, gr);
                table.selfImage().notiere(seat, strasse, gr);
                return erhoehe(table, s, r, pot, bb, gr, false);
            }
        }
        // Hat er bisher Staerke behauptet und passt das Brett dazu, zieht er die Geschichte durch.
        double behauptet = storyAus ? 0.0 : table.selfImage().behauptet(seat);
        // Board texture must suit the story of an earlier raiser before the claimed strength is
        // followed through.
        boolean passt = r.texture().fitsRaiserStory();
        // With the story turned off the opportunity is still counted, so counters with and without
        // the story stay comparable.
        if (storyAus && messen && table.selfImage().behauptet(seat) > 0.0 && passt) {
            STORY[0] += 1L;
        }
        if (behauptet > 0.0 && passt) {
            if (misst()) {
                STORY[0] += 1L;
            }
            // Claimed strength 0.5 gives min(0.93, 0.695) = 0.695, then scaled by aggression.
            double durchziehen = Math.min(0.93, 0.42 + behauptet * 0.55) * r.persona().aggression();
            if (random.nextDouble() < durchziehen) {
                if (misst()) {
                    STORY[1] += 1L;
                }
                // Below equity 0.62, the same cut bilanz uses for value, the size comes from the
                // bluff balance; above it, from sizing.
                float wunsch = r.equity() < 0.62 ? table.bluffBalance().waehleGroesse(random)
                        : (float) sizing(0.4 + behauptet * 0.35, random);
                float gr = table.selfImage().passendZu(seat, wunsch);
                if (r.equity() < 0.62 && !table.bluffBalance().darfBluffen(gr, random)) {
                    return new Move(PokerTable.Act.CHECK, 0L);
                }
                bilanz(table, r, gr);
                table.selfImage().notiere(seat, strasse, gr);
                fasse(table, seat, strasse, r);
                return erhoehe(table, s, r, pot, bb, gr, false);
            }
        }
        // Semibluff mit starkem Draw.
        if (r.draws().outs() >= 8) {
            // Position score 1 gives 0.58 × aggression. This semibluff books nothing in the bluff
            // balance or self image.
            double fire = (0.28 + r.positionScore() * 0.3) * r.persona().aggression();
            if (random.nextDouble() < fire) {
                return erhoehe(table, s, r, pot, bb, sizing(0.35 + r.positionScore() * 0.2, random), false);
            }
        }
        // Returns null when any bluff gate fails.
        Move bluff = bluffAction(table, s, seat, r, pot, bb, random);
        // Counts a continuation with the story off only if a bluff actually comes from
        // bluffAction.
        if (storyAus && messen && table.selfImage().behauptet(seat) > 0.0 && passt && bluff != null) {
            STORY[1] += 1L;
        }
        if (bluff != null) {
            return bluff;
        }
        // All options declined: check rather than give up the free card.
        return new Move(PokerTable.Act.CHECK, 0L);
    }

    /**
     * edge is sampled equity minus the required equity; plan, raise, bluff and call decisions all
     * read it.
     */
    private static Move facingBet(PokerTable table, PokerTable.Seat s, int seat, Read r, Random random) {
        long bb = Math.max(1L, table.bigBlind());
        long pot = Math.max(bb, table.pot());
        double needed = requiredEquity(table, s, r);
        double edge = r.equity() - needed;
        int strasse = strasse(table);
        HandPlan.Absicht absicht = table.handPlan().von(seat);
        // Plans exist only from the flop on, and fortschreiben updates them before they are used.
        if (strasse > 0 && absicht != HandPlan.Absicht.KEINE) {
            boolean gelegenheit = table.handPlan().neueGelegenheit(seat, strasse);
            table.handPlan().fortschreiben(seat, strasse, r.equity(), r.draws().outs());
            absicht = table.handPlan().von(seat);
            if (misst() && gelegenheit) {
                PLAN[7] += 1L;
                if (absicht == HandPlan.Absicht.WERT) {
                    PLAN[1] += 1L;
                }
            }
            if (absicht == HandPlan.Absicht.BLUFF) {
                if (misst()) {
                    PLAN[6] += 1L;
                }
                // An abandoned bluff folds only without the price. With enough equity it falls
                // through to the general rules.
                table.handPlan().aufgeben(seat);
                if (r.equity() <= needed) {
                    return new Move(PokerTable.Act.FOLD, 0L);
                }
            } else if (absicht == HandPlan.Absicht.WERT) {
                if (misst() && gelegenheit) {
                    PLAN[8] += 1L;
                    PLAN[2] += 1L;
                }
                // A value plan keeps calling down to an edge of −0.06, and with an edge above 0.14
                // it raises 55% of the time.
                if (edge > -0.06 && s.stack > r.toCall()) {
                    if (edge > 0.14 && random.nextDouble() < 0.55) {
                        float gr = table.selfImage().passendZu(seat, (float) sizing(0.6, random));
                        bilanz(table, r, gr);
                        table.selfImage().notiere(seat, strasse, gr);
                        // obenauf makes erhoehe add the call amount, so the raise goes on top of
                        // the current bet.
                        return erhoehe(table, s, r, pot, bb, gr, true);
                    }
                    return new Move(PokerTable.Act.CALL, 0L);
                }
            } else if (absicht == HandPlan.Absicht.HALBBLUFF) {
                if (misst() && gelegenheit) {
                    PLAN[8] += 1L;
                }
                // A semibluff plan with 8 or more outs calls down to an edge of −0.1.
                if (r.draws().outs() >= 8 && edge > -0.1 && s.stack > r.toCall()) {
                    return new Move(PokerTable.Act.CALL, 0L);
                }
            }
        }
        // Raises need an edge above 0.16. At edge 0.2 the chance is min(0.9, 0.66) × aggression.
        if (edge > 0.16 && s.stack > r.toCall()) {
            double chance = Math.min(0.9, 0.3 + edge * 1.8) * r.persona().aggression();
            if (random.nextDouble() < chance) {
                // Once the raise is chosen, the shove probability is 0.4 plus the edge.
                if (allInJustified(r) && random.nextDouble() < 0.4 + edge) {
                    return raiseTo(s, s.bet + s.stack);
                }
                // Lean rises with edge and board danger, and sizing maps it to a pot fraction.
                double lean = Math.min(1.0, 0.32 + edge * 1.3 + r.texture().danger() * 0.28);
                return erhoehe(table, s, r, pot, bb, sizing(lean, random), true);
            }
        }
        // A bluff raise facing a bet is used only with equity under 0.35.
        Move bluff = bluffAction(table, s, seat, r, pot, bb, random);
        if (bluff != null && r.equity() < 0.35) {
            return bluff;
        }
        // Priced in after all surcharges and discounts: call.
        if (r.equity() > needed) {
            return new Move(PokerTable.Act.CALL, 0L);
        }
        // Kleiner Einsatz wird mit etwas in der Hand bezahlt.
        boolean kleinerEinsatz = r.potOdds() > 0.0 && r.potOdds() <= SMALL_BET_ODDS;
        // A made hand of 0.22 or at least 4 outs counts as holding something.
        boolean etwasInDerHand = r.made() >= 0.22 || r.draws().outs() >= 4;
        // Small bets, at most 30% pot odds, are called whenever raw equity beats the raw price.
        if (kleinerEinsatz && etwasInDerHand && r.equity() > r.potOdds()) {
            return new Move(PokerTable.Act.CALL, 0L);
        }
        double callShare = (double) r.toCall() / Math.max(1L, s.stack);
        // Nine or more outs before the river call anything under 12% of the stack, regardless of
        // equity.
        if (r.draws().outs() >= 9 && callShare < 0.12 && table.board().size() < 5) {
            return new Move(PokerTable.Act.CALL, 0L);
        }
        // No rule justified staying in.
        return new Move(PokerTable.Act.FOLD, 0L);
    }

    /**
     * The shove bar is 0.66 plus 0.04 per extra opponent, so two opponents need 0.70. A deep,
     * uncommitted stack needs 0.16 more, 0.86 here.
     */
    private static boolean allInJustified(Read r) {
        double need = 0.66 + Math.max(0, r.opponents() - 1) * 0.04;
        boolean handHoldsUp = r.equity() >= need;
        boolean shallow = r.stackBB() <= 22.0;
        return handHoldsUp && (shallow || r.committed() || r.equity() >= need + 0.16);
    }

    /**
     * When false, passtZurRange lets every bluff through.
     */
    public static volatile boolean balancieren = true;
    /**
     * The public volatile tuning values are read at each use, so changes take effect on the next
     * decision at every table.
     */
    public static volatile double ZUSCHLAG_CALL = 0.045;
    public static volatile double LIMP_ANTEIL = 0.62;
    public static volatile double LIMP_JE_LIMPER = 0.03;
    public static volatile double LIMP_STATT_RAISE = 0.22;
    public static volatile double LIMP_FALLE = 0.1;
    public static volatile double RERAISE_DAEMPFUNG = 0.45;
    public static volatile double STACK_BREMSE = 0.55;
    public static volatile double ZUSCHLAG_RAISE = 0.07;
    /** Zaehler der Range-Balance: Pruefungen, Summe Ist-Anteil, Summe Soll-Anteil, abgelehnte Bluffs. */
    private static final double[] BAL = new double[4];
    /**
     * Range picture read by passtZurRange. While it is null or not belastbar, bluffs are not
     * limited by range.
     */
    public static volatile OwnRange.Bild vorberechnet;
    /**
     * Disables the story continuation in unopened; the story counters still count what would have
     * happened.
     */
    public static volatile boolean storyAus;

    /**
     * Returns the live array, so callers see the running sums and can change them.
     */
    public static double[] balLog() {
        return BAL;
    }

    /**
     * Zeroes all four sums in place, so references taken from balLog see the reset.
     */
    public static void balLogLeeren() {
        Arrays.fill(BAL, 0.0);
    }

    /**
     * Laesst einen Bluff nur durch, wenn der Bluffanteil der eigenen Range nicht zu weit ueber dem
     * zur Einsatzgroesse passenden Anteil liegt.
     */
    private static boolean passtZurRange(PokerTable table, int seat, float groesse, Random random) {
        // Bypassed entirely when balancing is off or a DryRun is active.
        if (!balancieren || DryRun.aktiv()) {
            return true;
        }
        OwnRange.Bild bild = vorberechnet;
        if (bild == null || !bild.belastbar()) {
            return true;
        }
        // Break-even bluff share for the size: a half-pot bet, 0.5, allows 0.5/1.5 ≈ 0.333.
        double soll = groesse / (1.0 + groesse);
        double ist = bild.bluffAnteil();
        BAL[0] += 1.0;
        BAL[1] += ist;
        BAL[2] += soll;
        if (ist <= soll) {
            return true;
        }
        double ueber = ist - soll;
        // An excess of 0.1 passes 70% of bluffs. From about 0.283 over, only the floor of 15%
        // passes.
        double durchlassen = Math.max(0.15, 1.0 - ueber * 3.0);
        if (random.nextDouble() < durchlassen) {
            return true;
        }
        BAL[3] += 1.0;
        return false;
    }

    /**
     * Counters skip dry runs so that trial decisions do not inflate them.
     */
    private static boolean misst() {
        return messen && !DryRun.aktiv();
    }

    /** Je Spieler: [0] Bluffpruefungen, [1..6] gescheitert am Tor aus BLUFF_TORE, [7] geblufft. */
    private static final Map<String, long[]> BLUFF_LOG = new ConcurrentHashMap<>();
    /**
     * Six gate labels, matched to tor indices 0 to 5 and stored at slots 1 to 6.
     */
    public static final String[] BLUFF_TORE = {"hat schon etwas", "zu viele Gegner", "kein Geld hinter dem Einsatz",
            "zu wenig Faltbereitschaft", "keine Geschichte", "Wuerfel"};

    /**
     * Each failed gate bumps the check total in slot 0 and the gate's slot 1+welches.
     */
    private static void tor(PokerTable.Seat s, int welches) {
        if (messen && !DryRun.aktiv() && s != null && s.name != null) {
            // The array is created once per player name on first use.
            long[] z = BLUFF_LOG.computeIfAbsent(s.name, k -> new long[8]);
            z[0] += 1L;
            z[1 + welches] += 1L;
        }
    }

    /** [0] Gelegenheiten, die behauptete Geschichte fortzusetzen, [1] fortgesetzt. */
    private static final long[] STORY = new long[2];
    /**
     * Plan-Zaehler: [0] Wert gefasst, [1] Wert-Gelegenheiten, [2] Wert weitergesetzt, [3] Halbbluff
     * gefasst, [4] Halbbluff zu Wert, [5] Bluff gefasst, [6] Bluff aufgegeben, [7] Gelegenheiten,
     * [8] weitergesetzt.
     */
    private static final long[] PLAN = new long[9];

    /**
     * Returns the live array, not a copy.
     */
    public static long[] planLog() {
        return PLAN;
    }

    public static void planLogLeeren() {
        Arrays.fill(PLAN, 0L);
    }

    /**
     * Returns the live array; storyLogLeeren zeroes it in place.
     */
    public static long[] storyLog() {
        return STORY;
    }

    public static void storyLogLeeren() {
        STORY[0] = 0L;
        STORY[1] = 0L;
    }

    /**
     * Returns the live map, so clearing it also empties what callers hold.
     */
    public static Map<String, long[]> bluffLog() {
        return BLUFF_LOG;
    }

    public static void bluffLogLeeren() {
        BLUFF_LOG.clear();
    }

    /**
     * Gates run in a fixed order and the first failure returns null and is logged: made hand or
     * draw, opponent count, chips behind, fold chance, story, dice. The later balance and range
     * refusals are not logged.
     */
    private static Move bluffAction(PokerTable table, PokerTable.Seat s, int seat, Read r, long pot, long bb,
            Random random) {
        if (r.made() >= 0.4 || r.draws().outs() >= 6) {
            tor(s, 0);
            return null;
        }
        // Bluffiness of at least 1.2 allows three opponents, below 0.8 only one, otherwise two.
        int maxGegner = r.persona().bluffiness() >= 1.2 ? 3 : r.persona().bluffiness() < 0.8 ? 1 : 2;
        if (r.opponents() > maxGegner) {
            tor(s, 1);
            return null;
        }
        if (s.stack <= r.toCall()) {
            tor(s, 2);
            return null;
        }
        // Der Bluff lohnt nur, wenn die Gegner oefter folden als der Einsatzanteil verlangt.
        double share = 0.55;
        double folds = RangeRead.foldChance(table, seat, r.opponents());
        // A 0.55-pot bet breaks even when opponents fold more than 0.55/1.55 ≈ 35.5%.
        if (folds <= share / (1.0 + share)) {
            tor(s, 3);
            return null;
        }
        // Any preflop raise by this seat counts as a story, even when the board does not fit.
        boolean story = r.texture().fitsRaiserStory() || table.preflopRaises(seat) > 0;
        if (!story) {
            tor(s, 4);
            return null;
        }
        // Bluffiness 1 gives 0.39 at position score 1 and 0.135 at 0.
        double go = 0.3 * r.persona().bluffiness() * (0.45 + r.positionScore() * 0.85);
        if (random.nextDouble() >= go) {
            tor(s, 5);
            return null;
        }
        // Counted as bluffed before the balance and range checks, so slot 7 includes bluffs
        // refused below.
        if (misst() && s.name != null) {
            long[] z = BLUFF_LOG.computeIfAbsent(s.name, k -> new long[8]);
            z[0] += 1L;
            z[7] += 1L;
        }
        float gr = table.bluffBalance().waehleGroesse(random);
        if (!table.bluffBalance().darfBluffen(gr, random)) {
            return null;
        }
        if (!passtZurRange(table, seat, gr, random)) {
            return null;
        }
        // The chosen size is booked as a bluff before the move is returned.
        table.bluffBalance().notiereBluff(gr);
        long extra = Math.max(table.minRaise(), sizeBet(pot, gr, bb));
        // Call amount plus the extra, so the bluff raises on top of any bet.
        return raiseTo(s, table.currentBet() - s.bet + extra);
    }

    /**
     * The same 0.62 equity cut as unopened separates value bets from bluffs.
     */
    private static void bilanz(PokerTable table, Read r, float anteil) {
        if (r.equity() >= 0.62) {
            table.bluffBalance().notiereWert(anteil);
        } else {
            table.bluffBalance().notiereBluff(anteil);
        }
    }

    /**
     * A plan is formed only from the flop on and only when none exists. Its counters check messen
     * but not DryRun.
     */
    private static void fasse(PokerTable table, int seat, int street, Read r) {
        if (street > 0 && table.handPlan().von(seat) == HandPlan.Absicht.KEINE) {
            table.handPlan().fasse(seat, street, r.equity(), r.draws().outs());
            if (!messen) {
                return;
            }
            switch (table.handPlan().von(seat)) {
                case WERT:
                    PLAN[0] += 1L;
                    break;
                case HALBBLUFF:
                    PLAN[3] += 1L;
                    break;
                case BLUFF:
                    PLAN[5] += 1L;
                    break;
                default:
                    break;
            }
        }
    }

    /** Strasse aus der Brettgroesse: 0 Preflop, 1 Flop, 2 Turn, 3 River. */
    private static int strasse(PokerTable table) {
        // Boards of 1 to 3 cards count as the flop.
        int n = table.board().size();
        return n == 0 ? 0 : n <= 3 ? 1 : n == 4 ? 2 : 3;
    }

    /** Einsatzanteil am Pot: je hoeher die Neigung, desto groesser, mit Streuung. */
    private static double sizing(double lean, Random random) {
        // The centre runs from 1 to 5.4 with lean, and the sum of two uniforms adds triangular
        // noise of ±2.2. Lean 0.5 without noise picks index 3, 0.6 pot, then scaled by 0.9 to 1.1.
        double[] sizes = {0.25, 0.33, 0.45, 0.6, 0.75, 0.9, 1.05};
        double centre = 1.0 + Math.max(0.0, Math.min(1.0, lean)) * 4.4;
        int pick = (int) Math.round(centre + (random.nextDouble() + random.nextDouble() - 1.0) * 2.2);
        pick = Math.max(0, Math.min(sizes.length - 1, pick));
        return sizes[pick] * (0.9 + random.nextDouble() * 0.2);
    }

    private static Move erhoehe(PokerTable table, PokerTable.Seat s, Read r, long pot, long bb, double gr,
            boolean obenauf) {
        // Each raise already on this street damps the size: one raise turns 0.6 into about 0.414.
        double gedaempft = gr / (1.0 + table.streetRaises() * RERAISE_DAEMPFUNG);
        long extra = Math.max(table.minRaise(), sizeBet(pot, gedaempft, bb));
        // Without obenauf the raise adds only extra, which suits unopened where nothing is owed.
        long ziel = obenauf ? table.currentBet() - s.bet + extra : extra;
        long gesamt = s.bet + s.stack;
        // Unlike the preflop brake, this compares the total bet with the seat's full chips, 55% of
        // bet plus stack.
        if (s.bet + ziel > gesamt * STACK_BREMSE && r.equity() < 0.86) {
            return r.toCall() <= 0L ? new Move(PokerTable.Act.CHECK, 0L) : new Move(PokerTable.Act.CALL, 0L);
        }
        return raiseTo(s, ziel);
    }

    /** Potanteil, auf ganze Big Blinds gerundet, mindestens ein Big Blind. */
    private static long sizeBet(long pot, double share, long bb) {
        // Pot 1000, share 0.33 and bb 40 give raw 330; 8.25 rounds to 8 big blinds, 320.
        long raw = Math.round(pot * share);
        return Math.max(bb, Math.round((double) raw / bb) * bb);
    }

    /**
     * extra is at least 1 and the target is capped at bet plus stack. Reaching the cap turns the
     * raise into ALL_IN.
     */
    private static Move raiseTo(PokerTable.Seat s, long extra) {
        long max = s.bet + s.stack;
        long target = Math.min(max, s.bet + Math.max(1L, extra));
        return new Move(target >= max ? PokerTable.Act.ALL_IN : PokerTable.Act.RAISE, target);
    }

    /**
     * Preflop returns the preflop strength. Postflop it maps the evaluator category through
     * CATEGORY_STRENGTH and refines high card and pair by rank.
     */
    public static double madeStrength(PokerTable table, int seat) {
        PokerTable.Seat s = table.seat(seat);
        if (s == null || s.hole.size() < 2) {
            return 0.0;
        }
        List<Card> board = table.board();
        if (board.isEmpty()) {
            return Equity.preflopStrength(s.hole);
        }
        List<Card> all = new ArrayList<>(s.hole);
        all.addAll(board);
        int[] ev = HandEval.evaluate(all);
        // The category index is clamped so an out-of-range value cannot overrun the table.
        double v = CATEGORY_STRENGTH[Math.max(0, Math.min(CATEGORY_STRENGTH.length - 1, ev[0]))];
        // Innerhalb von Hoher Karte und Paar zaehlt der Rang; ein Paar mit eigener Karte etwas mehr.
        if (ev[0] == HandEval.HIGH_CARD) {
            v += (ev[1] - 2) / 12.0 * 0.12;
        }
        if (ev[0] == HandEval.PAIR) {
            v += (ev[1] - 2) / 12.0 * 0.1;
        }
        // A pair with ev[1] of 13 scores 0.30 + 11/12 × 0.1 ≈ 0.392, and 0.452 if a hole card
        // makes it.
        if (ev[0] == HandEval.PAIR && usesHole(s.hole, ev[1])) {
            v += 0.06;
        }
        return Math.min(1.0, v);
    }

    /**
     * True when either hole card has the given rank.
     */
    private static boolean usesHole(List<Card> hole, int rank) {
        for (Card c : hole) {
            if (c.rank() == rank) {
                return true;
            }
        }
        return false;
    }

    /**
     * Blends made strength with the chance of hitting draws. It never returns less than made, nor
     * more than 1.
     */
    public static double strength(PokerTable table, int seat) {
        PokerTable.Seat s = table.seat(seat);
        if (s == null || s.hole.size() < 2) {
            return 0.0;
        }
        double made = madeStrength(table, seat);
        List<Card> board = table.board();
        if (!board.isEmpty() && board.size() < 5) {
            HandReading.Draws draws = HandReading.read(s.hole, board);
            if (draws.outs() <= 0) {
                return made;
            }
            // Cards still to come: 2 on the flop, 1 on the turn. Made 0.2 and chance 0.35 give
            // max(0.2, 0.342) = 0.342.
            double gets = draws.chance(5 - board.size());
            return Math.min(1.0, Math.max(made, made * 0.45 + gets * 0.72));
        }
        return made;
    }

    /**
     * Same result as strength.
     */
    public static double strengthOf(PokerTable table, int seat) {
        return strength(table, seat);
    }

    /**
     * Returns the same Read that decide builds, computed afresh with the given random source.
     */
    public static Read inspect(PokerTable table, int seat, Random random) {
        return read(table, seat, random);
    }
}

/*
 * Unit tests, run without a game, of what the poker tables rest on. HandEval turns seven cards
 * into a ranking array, with the hand category first and tie-break ranks after it, and compare
 * orders two such arrays as -1, 0 or 1. SidePots layers the seats' chips into pots, each with the
 * seats eligible to win it, and splits a pot among winners. Cards are written as short text and
 * parsed by one helper.
 */
package com.evtano.poker;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

/** The rules the poker tables rest on: hand ranking and side pots. */
class HandRulesTest {

    /** Cards written as "AS KH TD 2C"; ranks 2-9 T J Q K A, suits S H D C. */
    private static List<Card> cards(String text) {
        List<Card> out = new ArrayList<>();
        for (String c : text.split(" ")) {
            // The two leading dots pad the rank string so that a rank's index equals its value:
            // '2' gives 2, 'T' 10 and 'A' 14; suits become 0 to 3 in the order S H D C.
            out.add(new Card("..23456789TJQKA".indexOf(c.charAt(0)), "SHDC".indexOf(c.charAt(1))));
        }
        return out;
    }

    private static int[] eval(String text) {
        return HandEval.evaluate(cards(text));
    }

    @Test
    void categoriesRankInOrderFromSevenCards() {
        // One hand per category from high card up; a hand's index in this array is the category
        // number the evaluator must return.
        String[] ladder = {
            "2S 5H 7D 9C JS KH 3D", // high card
            "2S 2H 7D 9C JS KH 3D", // pair
            "2S 2H 7D 7C JS KH 3D", // two pair
            "2S 2H 2D 7C JS KH 3D", // trips
            "2S 3H 4D 5C 6S KH KD", // straight
            "2H 5H 7H 9H JH KS KD", // flush
            "2S 2H 2D 7C 7S KH 3D", // full house
            "2S 2H 2D 2C JS KH 3D", // quads
            "5H 6H 7H 8H 9H KS KD", // straight flush
            "TH JH QH KH AH 2S 2D", // royal flush
        };
        for (int i = 0; i < ladder.length; i++) {
            assertEquals(i, eval(ladder[i])[0], ladder[i]);
            // Each rung must beat the one below it.
            if (i > 0) assertEquals(1, HandEval.compare(eval(ladder[i]), eval(ladder[i - 1])), ladder[i]);
        }
    }

    @Test
    void tieBreaksWheelTwoTripsAndKickers() {
        // A to 5 counts as a straight topped by 5, so it loses to the 6-high straight.
        assertArrayEquals(new int[] {HandEval.STRAIGHT, 5}, eval("AS 2H 3D 4C 5S 9H KD"));
        assertEquals(-1, HandEval.compare(eval("AS 2H 3D 4C 5S 9H KD"), eval("2H 3D 4C 5S 6S 9H KD")));
        // With two sets of trips, the higher set (9) makes the three of a kind and the lower set
        // (4) the pair.
        assertArrayEquals(new int[] {HandEval.FULL_HOUSE, 9, 4}, eval("4S 4H 4D 9C 9S 9H 2D"));
        // Of three pairs the best two, kings and nines, are kept, and the third pair's 4 beats the
        // 2 as the kicker.
        assertArrayEquals(new int[] {HandEval.TWO_PAIR, 13, 9, 4}, eval("KS KH 9D 9C 4S 4H 2D"));
        // Both players hold aces; the king kicker beats the queen.
        assertEquals(1, HandEval.compare(eval("AS AH KD 9C 7S 3H 2D"), eval("AD AC QD 9H 7C 3S 2H")));
        // The same ranks in other suits compare equal.
        assertEquals(0, HandEval.compare(eval("AS AH KD 9C 7S 3H 2D"), eval("AD AC KS 9H 7C 3S 2H")), "split pot");
        assertThrows(IllegalArgumentException.class, () -> eval("AS AH KD 9C"));
    }

    @Test
    void sidePotsLayerTheAllInsAndKeepFoldedChipsInThePot() {
        // Seat 0 is all in for 100, so the main pot is 100 from each of three seats, 300; the
        // further 200 each from seats 1 and 2 make a 400 side pot that only they can win.
        List<SidePots.Pot> pots = SidePots.build(new long[] {100, 300, 300}, new boolean[] {true, true, true});
        assertEquals(2, pots.size());
        assertEquals(300, pots.get(0).amount());
        assertEquals(List.of(0, 1, 2), pots.get(0).eligible());
        assertEquals(400, pots.get(1).amount());
        assertEquals(List.of(1, 2), pots.get(1).eligible());

        // Seat 1 folds after putting in 300; its chips still count in the 600 total, but it is
        // eligible for no pot.
        pots = SidePots.build(new long[] {100, 300, 200}, new boolean[] {true, false, true});
        assertEquals(600, pots.stream().mapToLong(SidePots.Pot::amount).sum(), "the folder's chips stay in");
        assertEquals(List.of(0, 2), pots.get(0).eligible());
        assertEquals(List.of(2), pots.get(pots.size() - 1).eligible());

        // Seat 1 put in 400 more than seat 0 could match; that top pot has a single eligible seat
        // and is not contested.
        pots = SidePots.build(new long[] {100, 500}, new boolean[] {true, true});
        assertTrue(pots.get(0).contested());
        assertFalse(pots.get(1).contested(), "an uncalled bet is no contested pot");
        // The chip array and the live array must have the same length.
        assertThrows(IllegalArgumentException.class, () -> SidePots.build(new long[2], new boolean[3]));
    }

    @Test
    void aSplitPotGivesTheOddChipToTheLowestSeat() {
        SidePots.Pot pot = new SidePots.Pot(301, List.of(1, 4), List.of(1, 4));
        // 301 chips split two ways give 150 each plus one odd chip, which goes to seat 1 as the
        // lower seat even though seat 4 is listed first; the result is indexed by seat across 6
        // seats.
        long[] paid = SidePots.award(pot, List.of(4, 1), 6);
        assertEquals(151, paid[1]);
        assertEquals(150, paid[4]);
    }
}

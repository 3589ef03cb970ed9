package com.evtano.blackjack;

import com.evtano.EvtaNo;
import com.evtano.poker.Card;

import java.util.Random;

/**
 * The shoe: 8 decks, due for a reshuffle once only a quarter is left.
 */
public final class BlackjackShoe {

    public static final int DECKS = 8;
    /**
     * 8 decks × 52 = 416 cards.
     */
    public static final int SIZE = DECKS * Card.COUNT;      // 416
    /** From this point the next shuffle is due (≈75 % played). */
    public static final int RESHUFFLE_AT = SIZE / 4; // 104 left

    private final int[] cards = new int[SIZE];
    private int drawn;
    private int shuffles;
    private final Random random;

    public BlackjackShoe(Random random) {
        this.random = random;
        shuffle();
    }

    public int remaining() { return SIZE - drawn; }

    /** How often the shoe was already shuffled. */
    public int shuffles() { return shuffles; }

    public boolean needsShuffle() {
        // This only reports the state. Drawing continues past the mark until the caller shuffles.
        return remaining() <= RESHUFFLE_AT;
    }

    /** Shuffles — the whole shoe is full again. */
    public void shuffle() {
        for (int d = 0; d < DECKS; d++) {
            for (int i = 0; i < Card.COUNT; i++) {
                // Each deck contributes the card codes 0 to 51, so every code appears eight times.
                cards[d * Card.COUNT + i] = i;
            }
        }
        // Fisher-Yates
        for (int i = SIZE - 1; i > 0; i--) {
            // The bound i + 1 lets position i keep its own card, which every permutation needs.
            int j = random.nextInt(i + 1);
            int tmp = cards[i]; cards[i] = cards[j]; cards[j] = tmp;
        }
        // Resetting drawn makes all 416 cards available again. The counter is the only state that
        // marks cards as used.
        drawn = 0;
        shuffles++;
    }

    public Card draw() {
        // This refills the shoe mid-round instead of reading past the array.
        if (drawn >= SIZE) {
            // Safety net: the shoe is empty mid-round, so refill it before drawing.
            EvtaNo.LOGGER.warn(
                    "VegasCraft: the blackjack shoe ran out mid-round after {} cards - reshuffling immediately so the round can finish.",
                    drawn);
            shuffle();
        }
        // Post-increment returns the card at the current position, then advances by one.
        return Card.of(cards[drawn++]);
    }

    @Override
    public String toString() {
        return "Schlitten: " + remaining() + " von " + SIZE + " Karten, " + shuffles + "x gemischt";
    }
}

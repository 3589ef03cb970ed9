/*
 * Models a playing card whose constructor rejects ranks outside 2..14 and suits outside 0..3. Id()
 * and of() convert a card to and from a number 0..51, and lookup tables indexed by rank and suit
 * build its texture and display names.
 */
package com.evtano.poker;

/**
 * Eine Pokerkarte. {@code rank} 2..14 (Ass = 14), {@code suit} 0..3
 * (♠, ♥, ♦, ♣; ♥ und ♦ sind rot).
 */
public record Card(int rank, int suit) {

    public static final int RANK_LOW = 2;
    public static final int RANK_ACE = 14;
    public static final int SPADE = 0;
    public static final int HEART = 1;
    public static final int DIAMOND = 2;
    public static final int CLUB = 3;

    private static final String[] SUIT_NAMES = {"spade", "heart", "diamond", "club"};
    private static final String[] RANK_NAMES = {"", "", "2", "3", "4", "5", "6", "7", "8", "9", "10", "j", "q", "k", "a"};
    public static final int COUNT = 52;

    public Card {
        if (rank < RANK_LOW || rank > RANK_ACE)
            throw new IllegalArgumentException("rank out of range: " + rank);
        if (suit < SPADE || suit > CLUB)
            throw new IllegalArgumentException("suit out of range: " + suit);
    }

    /** Nummer 0..51. */
    public int id() {
        // Ranks step by four so that the suits fill the gaps; the ace of clubs gives (14 - 2) * 4
        // + 3 = 51, and of(51) reverses this.
        return (rank - 2) * 4 + suit;
    }

    public static Card of(int id) {
        if (id < 0 || id >= COUNT) throw new IllegalArgumentException("card id out of range: " + id);
        return new Card(2 + id / 4, id % 4);
    }

    /** Textur-Dateiname ohne Pfad, z. B. {@code "a_spade"}, {@code "10_heart"}, {@code "j_club"}. */
    public String texture() {
        return RANK_NAMES[rank] + "_" + SUIT_NAMES[suit];
    }

    public boolean red() {
        return suit == HEART || suit == DIAMOND;
    }

    @Override
    public String toString() {
        // The ace of spades prints as "As" and the ten of hearts as "10h".
        return RANK_NAMES[rank].toUpperCase() + SUIT_NAMES[suit].charAt(0);
    }
}

package com.evtano.blackjack;

import com.evtano.poker.Card;

import java.util.ArrayList;
import java.util.List;

/** One player hand at the table — supports split and double. */
public final class BlackjackHand {

    public final List<Card> cards = new ArrayList<>(6);
    public long bet;
    public boolean doubled;
    /** Created by splitting a pair — it may no longer count as a "Blackjack". */
    public boolean fromSplit;
    public boolean finished;
    /** Payout of this hand. */
    public long payout;

    public enum Outcome { BUST, BLACKJACK, WIN, PUSH, LOSE }
    public Outcome outcome;

    public BlackjackHand(long bet) {
        this.bet = bet;
    }

    // ---- value --------------------------------------------------------------

    public static int valueOf(Card card) {
        int r = card.rank();
        // Rank 14 is the Ace. It always counts 1 here, and total() decides whether it becomes 11.
        if (r == 14) return 1;
        // Ranks 11 to 13 cap at 10: a king (13) counts 10, a 7 counts 7.
        return Math.min(10, r);
    }

    public static boolean isTenCard(Card card) {
        return card.rank() >= 10 && card.rank() != 14;
    }

    public int hardTotal() {
        int sum = 0;
        for (Card c : cards) sum += valueOf(c);
        return sum;
    }

    /** Best total: an Ace is worth 11 instead of 1 as long as it fits. */
    public int total() {
        int sum = hardTotal();
        // At most one Ace can count as 11, since two would already make 22. For example, A, A, 9
        // has a hard total of 11 and is raised to 21.
        if (hasAce() && sum + 10 <= 21) sum += 10;
        return sum;
    }

    /** Soft hand = at least one Ace currently counted as 11. */
    public boolean isSoft() {
        int sum = hardTotal();
        // This uses the same condition as total(). A, 6 is soft 17, while A, 6, 10 has a hard
        // total of 17 and is not soft.
        return hasAce() && sum + 10 <= 21;
    }

    private boolean hasAce() {
        for (Card c : cards) if (c.rank() == 14) return true;
        return false;
    }

    public boolean isBust() {
        return total() > 21;
    }

    public boolean isBlackjack() {
        // A blackjack needs exactly two cards, one Ace and one ten-valued card, and the hand must
        // not come from a split. A split A plus K is a plain 21.
        return cards.size() == 2 && !fromSplit
                && (cards.get(0).rank() == 14 || cards.get(1).rank() == 14)
                && (isTenCard(cards.get(0)) || isTenCard(cards.get(1)));
    }

    // ---- actions --------------------------------------------------------------

    public boolean canDouble() {
        // Doubling is allowed only on the first two cards and only once per hand.
        return !finished && !doubled && cards.size() == 2;
    }

    public boolean canSplit() {
        // Split compares point value, not rank, so K and 10 count as a pair. A pair of Aces also
        // qualifies.
        return !finished && cards.size() == 2 && !doubled
                && valueOf(cards.get(0)) == valueOf(cards.get(1));
    }

    public boolean isActive() {
        // A bust hand counts as inactive even if finished was never set.
        return !finished && !isBust();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Card c : cards) sb.append(c).append(' ');
        sb.append("= ").append(total());
        if (isSoft()) sb.append(" (weich)");
        if (isBlackjack()) sb.append(" BLACKJACK");
        if (isBust()) sb.append(" BUST");
        return sb.toString();
    }
}

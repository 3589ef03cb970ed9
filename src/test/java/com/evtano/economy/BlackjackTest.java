/*
 * Plays blackjack the way the client does, sending ServerboundBlackjackActionPacket over the
 * channel and reading the table state sent back into ClientShopState, and also calls
 * BlackjackManager and BlackjackTable directly for a second player and for pure rule checks.
 * Rounds whose outcome matters use rig, which replaces the manager's static table with one built
 * from a seed already seen to produce the wanted deal. Every chip amount and balance in the
 * assertions follows from the stakes placed, so each test starts by setting a known balance.
 */
package com.evtano.economy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.evtano.GameTest;
import com.evtano.blackjack.BlackjackHand;
import com.evtano.blackjack.BlackjackTable;
import com.evtano.blackjack.BlackjackTable.Phase;
import com.evtano.client.ClientShopState;
import com.evtano.client.gui.BlackjackScreen;
import com.evtano.network.ShopNetwork;
import com.evtano.network.packet.ClientboundBlackjackPacket;
import com.evtano.network.packet.ServerboundBlackjackActionPacket;
import com.evtano.network.packet.ServerboundBlackjackActionPacket.Action;
import com.evtano.poker.Card;
import java.util.Random;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.launch.Launcher;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** Blackjack: a round through the packets, chips, leaving, the server stop, refusals; totals and payouts. */
class BlackjackTest extends GameTest {

    /**
     * The client's state is read right after sending, so the reply must already have arrived; send
     * calls Casino.pause before each packet.
     */
    private ClientboundBlackjackPacket send(Action action, long value) {
        Casino.pause();
        ShopNetwork.CHANNEL.sendToServer(new ServerboundBlackjackActionPacket(action, value));
        return ClientShopState.blackjack();
    }

    /**
     * Notice 0 means success; any other n maps to TransactionResult.values()[n - 1], so notice 1
     * is the enum's first constant.
     */
    private static TransactionResult notice(ClientboundBlackjackPacket p) {
        return p.notice() == 0 ? TransactionResult.SUCCESS : TransactionResult.values()[p.notice() - 1];
    }

    /**
     * Puts up a table whose shoe is shuffled from the first seed for which {@code seats} seats betting
     * {@code bet} each get a deal that {@code wanted} accepts (it may play the hand on the trial table).
     */
    private static void rig(int seats, long bet, Predicate<BlackjackTable> wanted) throws Exception {
        // Tries seeds 1 to 19,999 and takes the first one accepted; fails the test if none is.
        for (long seed = 1; seed < 20_000; seed++) {
            // The trial and the real table are built from the same seed, so they shuffle the same
            // shoe; the predicate may play the trial table's hand, which is why a fresh table is
            // installed rather than the trial itself.
            BlackjackTable trial = new BlackjackTable(new Random(seed));
            for (int i = 0; i < seats; i++) {
                trial.sit(i, UUID.randomUUID(), "p" + i);
                trial.placeBet(i, bet);
            }
            trial.startRound();
            if (wanted.test(trial)) {
                // The table is a static field, hence set with a null receiver.
                var field = BlackjackManager.class.getDeclaredField("table");
                field.setAccessible(true);
                field.set(null, new BlackjackTable(new Random(seed)));
                return;
            }
        }
        fail("no such deal");
    }

    @Test
    void roundWithInsuranceSplitDoubleHitAndStandIsSettledAndPaid() throws Exception {
        // Wants insurance offered, no dealer blackjack, and a splittable first hand that is not a
        // pair of aces (rank 14); then insurance, split, double, a hit on the second hand and a
        // stand must settle the round.
        rig(1, 2_000, t -> {
            BlackjackHand h = t.activeHand() == null ? t.seat(0).hands.get(0) : t.activeHand();
            if (t.phase() != Phase.INSURANCE || t.dealer.isBlackjack() || !h.canSplit() || h.cards.get(0).rank() == 14) return false;
            t.takeInsurance(0, 1_000);
            t.closeInsurance();
            if (t.act(0, BlackjackTable.Action.SPLIT) < 0 || t.act(0, BlackjackTable.Action.DOUBLE) < 0) return false;
            if (t.act(0, BlackjackTable.Action.HIT) < 0 || t.activeHand() == null || t.seat(0).activeHand != 1) return false;
            return t.act(0, BlackjackTable.Action.STAND) == 0 && t.phase() == Phase.SETTLED;
        });
        Casino.night();
        Casino.setBalance(player, 100_000);
        assertEquals(0, send(Action.SIT, 0).viewerSeat());
        send(Action.BET, 1_000);
        send(Action.BET, 1_000);
        send(Action.BET, 5_000);
        // Three chips make 7,000; undo removes the last one (5,000), leaving 2,000 staked and
        // 100,000 - 2,000 = 98,000 on the balance, so chips are paid for as they are placed.
        ClientboundBlackjackPacket s = send(Action.UNDO_CHIP, 0);
        assertEquals(2_000, s.seats().get(0).pendingBet());
        assertEquals(98_000, ClientShopState.balance());
        send(Action.READY, 0);
        Launcher.tick(1);
        assertEquals(Phase.INSURANCE, ClientShopState.blackjack().phaseEnum());
        // Insurance is half the 2,000 stake.
        assertEquals(1_000, send(Action.INSURANCE, 0).seats().get(0).insurance());
        // Half the betting time later the insurance phase has given way to player turns.
        Launcher.tick(BlackjackManager.BETTING_TICKS / 2);
        assertEquals(Phase.PLAYER_TURNS, ClientShopState.blackjack().phaseEnum());
        assertEquals(2, send(Action.SPLIT, 0).seats().get(0).hands().size());
        assertTrue(send(Action.DOUBLE, 0).seats().get(0).hands().get(0).doubled());
        // 98,000 - 1,000 insurance - 2,000 for the split hand - 2,000 for doubling = 93,000.
        assertEquals(93_000, ClientShopState.balance(), "insurance, split and double are paid for");
        // The second split hand has its two cards plus the one hit.
        assertEquals(3, send(Action.HIT, 0).seats().get(0).hands().get(1).cards().size());
        s = send(Action.STAND, 0);
        assertEquals(Phase.SETTLED, s.phaseEnum());
        // What comes back is the insurance payout plus every hand's payout, all credited at
        // settlement.
        long back = s.seats().get(0).insurancePayout();
        for (var hand : s.seats().get(0).hands()) back += hand.payout();
        assertEquals(93_000 + back, ClientShopState.balance(), "the settled round is paid out");

        // Ready after settlement opens the next betting round one tick later.
        send(Action.READY, 0);
        Launcher.tick(1);
        assertEquals(Phase.BETTING, ClientShopState.blackjack().phaseEnum());
        // Repeat re-stakes the last round's 2,000, so the balance drops to 91,000 plus what was
        // paid back.
        assertEquals(2_000, send(Action.REPEAT_BET, 0).seats().get(0).pendingBet(), "the last round's stake");
        assertEquals(91_000 + back, ClientShopState.balance());
    }

    @Test
    void closingTheScreenLeavesTheSeatAndServerStopReturnsPendingBets() {
        Casino.night();
        Casino.setBalance(player, 100_000);
        // The screen is opened so that closing it with key 256 (GLFW escape) leaves the seat and
        // refunds the 10,000 still pending.
        mc().m_91152_(new BlackjackScreen(null));
        send(Action.SIT, 3);
        send(Action.BET, 10_000);
        assertEquals(90_000, ClientShopState.balance());
        mc().press(256);
        assertFalse(mc().f_91080_ instanceof BlackjackScreen);
        assertEquals(-1, BlackjackManager.table().seatOf(player.m_20148_()));
        assertEquals(100_000, Casino.balance(player));

        // A second stake of 25,000 is left pending across the restart, and the server stop must
        // return it.
        send(Action.SIT, 3);
        send(Action.BET, 25_000);
        restart();
        assertEquals(100_000, ClientShopState.balance(), "the pending bet went back at the stop");
        assertEquals(-1, BlackjackManager.table().seatOf(player.m_20148_()));
    }

    @Test
    void refusals() {
        Casino.setBalance(player, 30_000_000);
        // Before Casino.night the table refuses with PRISMA_SHOP_CLOSED.
        assertEquals(TransactionResult.PRISMA_SHOP_CLOSED, notice(send(Action.SIT, 0)));
        Casino.night();
        ServerPlayer alex = Launcher.join("Alex");
        assertEquals(TransactionResult.SUCCESS, BlackjackManager.join(alex, 1));
        // Seat 7 is invalid, seat 1 is Alex's and answers ALREADY_BOUGHT, and betting before
        // sitting is refused.
        assertEquals(TransactionResult.INVALID_AMOUNT, notice(send(Action.SIT, 7)));
        assertEquals(TransactionResult.ALREADY_BOUGHT, notice(send(Action.SIT, 1)));
        assertEquals(TransactionResult.INVALID_AMOUNT, notice(send(Action.BET, 1_000)), "no seat yet");
        send(Action.SIT, 0);
        // Ready with no bet, a 2,000 chip that is not on the chip list, and a hit before the deal
        // are each refused.
        assertEquals(TransactionResult.NOT_ENOUGH_MONEY, notice(send(Action.READY, 0)), "no bet yet");
        assertEquals(TransactionResult.INVALID_AMOUNT, notice(send(Action.BET, 2_000)), "not a chip");
        assertEquals(TransactionResult.INVALID_AMOUNT, notice(send(Action.HIT, 0)), "not dealt");
        // Five 5,000,000 chips stake 25,000,000 and leave 5,000,000 on the balance, so the next
        // 1,000 chip is refused for the stake limit, not for money.
        for (int i = 0; i < 5; i++) send(Action.BET, 5_000_000);
        assertEquals(TransactionResult.BALANCE_LIMIT, notice(send(Action.BET, 1_000)));
        assertEquals(TransactionResult.INVALID_AMOUNT, notice(send(Action.REPEAT_BET, 0)), "no earlier round");
        // Clearing refunds the full 25,000,000 onto the 500, giving 25,000,500; with 500 again, a
        // 1,000 chip is refused as too expensive.
        Casino.setBalance(player, 500);
        send(Action.CLEAR_BET, 0);
        assertEquals(25_000_500, Casino.balance(player));
        Casino.setBalance(player, 500);
        assertEquals(TransactionResult.NOT_ENOUGH_MONEY, notice(send(Action.BET, 1_000)));
    }

    /** Dev on seat 0 and Alex on seat 1, 10,000 each, both stake 1,000 and ready; the round is dealt. */
    private ServerPlayer dealDevAndAlexOneThousandEach() {
        Casino.night();
        ServerPlayer alex = Launcher.join("Alex");
        Casino.setBalance(player, 10_000);
        Casino.setBalance(alex, 10_000);
        send(Action.SIT, 0);
        send(Action.BET, 1_000);
        assertEquals(TransactionResult.SUCCESS, BlackjackManager.join(alex, 1));
        // Casino.pause is called between Alex's join and bet.
        Casino.pause();
        assertEquals(TransactionResult.SUCCESS, BlackjackManager.bet(alex, 1_000));
        send(Action.READY, 0);
        BlackjackManager.ready(alex);
        Launcher.tick(1);
        return alex;
    }

    /** The seat whose turn it is leaves; the turn must move on. */
    @Test
    void leavingOnYourTurnPassesTheTurnOn() throws Exception {
        // Wants Dev to act first and Alex's hand to still be live, so the turn has somewhere to
        // go.
        rig(2, 1_000, t -> t.phase() == Phase.PLAYER_TURNS && t.turnSeat() == 0
                && t.seat(1).hands.get(0).isActive());
        ServerPlayer alex = dealDevAndAlexOneThousandEach();
        assertEquals(0, BlackjackManager.table().turnSeat());
        send(Action.LEAVE, 0);
        Launcher.tick(2);
        // Two ticks after Dev leaves, the turn has passed to Alex, whose stand settles the round.
        assertEquals(1, BlackjackManager.table().turnSeat(), "Alex is up");
        Casino.pause();
        assertEquals(TransactionResult.SUCCESS, BlackjackManager.act(alex, BlackjackTable.Action.STAND));
        assertEquals(Phase.SETTLED, BlackjackManager.table().phase());
    }

    @Test
    void theLastSeatLeavingMidHandStillLetsTheOthersBePaid() throws Exception {
        // Wants both hands standing in turn and Dev's 1,000 stake paying 2,000, an even-money win.
        rig(2, 1_000, t -> t.phase() == Phase.PLAYER_TURNS && t.turnSeat() == 0
                && t.act(0, BlackjackTable.Action.STAND) == 0 && t.turnSeat() == 1
                && t.act(1, BlackjackTable.Action.STAND) == 0 && t.seat(0).hands.get(0).payout == 2_000);
        ServerPlayer alex = dealDevAndAlexOneThousandEach();
        send(Action.STAND, 0);
        assertEquals(TransactionResult.SUCCESS, BlackjackManager.leave(alex));
        Launcher.tick(2);
        assertEquals(Phase.SETTLED, BlackjackManager.table().phase());
        // Alex leaving mid-hand still settles the round: 10,000 - 1,000 + 2,000 = 11,000 for Dev.
        assertEquals(11_000, Casino.balance(player), "the winning hand is paid");
        Launcher.tick(BlackjackManager.SETTLED_TICKS);
        assertEquals(Phase.BETTING, BlackjackManager.table().phase(), "the settled pause is the short one");
    }

    @Test
    void naturalSettledAtTheDealIsPaidWithoutFurtherActions() throws Exception {
        // Wants a player natural against no dealer blackjack, which settles the round at the deal.
        rig(1, 2_000, t -> t.phase() == Phase.SETTLED && t.seat(0).hands.get(0).isBlackjack() && !t.dealer.isBlackjack());
        Casino.night();
        Casino.setBalance(player, 10_000);
        send(Action.SIT, 0);
        send(Action.BET, 1_000);
        send(Action.BET, 1_000);
        send(Action.READY, 0);
        Launcher.tick(1);
        assertEquals(Phase.SETTLED, BlackjackManager.table().phase());
        // The next betting round starts once TURN_TICKS + 1 ticks have passed.
        Launcher.tick(BlackjackManager.TURN_TICKS + 1);
        assertEquals(Phase.BETTING, BlackjackManager.table().phase());
        // The stake is 2,000, so 8,000 is left; the natural returns the 2,000 plus 3,000, which is
        // 3:2.
        assertEquals(8_000 + 2_000 + 3_000, Casino.balance(player), "a natural pays 3:2");
    }

    /**
     * Builds a hand of spades with the given ranks; rank 14 counts as an ace, as the totals below
     * show.
     */
    private static BlackjackHand hand(long bet, int... ranks) {
        BlackjackHand h = new BlackjackHand(bet);
        for (int r : ranks) h.cards.add(new Card(r, Card.SPADE));
        return h;
    }

    @Test
    void totalsAndPayouts() {
        // 14,14,9 counts 11 + 1 + 9 = 21; 14,6 is a soft 17 that turns hard at 1 + 6 + 10 = 17;
        // 13,12,5 is 25 and bust; 13 and 10 split because both count 10.
        assertTrue(hand(0, 14, 13).isBlackjack());
        assertEquals(21, hand(0, 14, 14, 9).total());
        assertTrue(hand(0, 14, 6).isSoft());
        assertFalse(hand(0, 14, 6, 10).isSoft());
        assertEquals(17, hand(0, 14, 6, 10).total());
        assertTrue(hand(0, 13, 12, 5).isBust());
        assertTrue(hand(0, 13, 10).canSplit());
        BlackjackHand split = hand(0, 14, 13);
        // An ace and king reached by splitting is 21 but not a blackjack.
        split.fromSplit = true;
        assertFalse(split.isBlackjack());

        int blackjacks = 0;
        // 400 seeded rounds with the odd stake 1,001 check the rounding: insurance is capped at
        // 500, a natural pays 1,001 + 1,502, a win 2,002, a push 1,001, and insurance on a dealer
        // blackjack pays 1,500.
        for (long seed = 1; seed <= 400; seed++) {
            BlackjackTable t = new BlackjackTable(new Random(seed));
            t.sit(0, UUID.randomUUID(), "p");
            t.placeBet(0, 1_001);
            t.startRound();
            if (t.phase() == Phase.INSURANCE) {
                assertEquals(500, t.takeInsurance(0, 10_000), "insurance is half the bet at most");
                t.closeInsurance();
            }
            while (t.phase() == Phase.PLAYER_TURNS) {
                // A fixed strategy: hit below 17, otherwise stand.
                t.act(0, t.activeHand().total() < 17 ? BlackjackTable.Action.HIT : BlackjackTable.Action.STAND);
            }
            assertEquals(Phase.SETTLED, t.phase());
            BlackjackHand h = t.seat(0).hands.get(0);
            BlackjackHand d = t.dealer;
            long expected;
            if (h.isBust()) expected = 0;
            else if (h.isBlackjack()) expected = d.isBlackjack() ? 1_001 : 1_001 + 1_502;
            else if (d.isBlackjack()) expected = 0;
            else {
                assertTrue(d.total() >= 17, "the dealer draws to 17");
                expected = d.isBust() || h.total() > d.total() ? 2_002 : h.total() == d.total() ? 1_001 : 0;
            }
            if (h.isBlackjack() && !d.isBlackjack()) blackjacks++;
            assertEquals(expected, h.payout, "seed " + seed + ": " + h + " against " + d);
            assertEquals(t.seat(0).insurance > 0 && d.isBlackjack() ? 1_500 : 0, t.seat(0).insurancePayout);
        }
        // At least six player naturals among the seeds, so the 3:2 branch is really exercised.
        assertTrue(blackjacks > 5);
    }
}

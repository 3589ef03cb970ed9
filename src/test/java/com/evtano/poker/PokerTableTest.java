/*
 * Plays the standing poker tables the way the client does. Dev's actions go out as packets through
 * the mod channel, and each check reads the state that the server sent back into ClientShopState.
 * Other players act through PokerManager with a broadcast afterwards, and bots act only as the
 * server ticks. The tests follow the chips through sitting, blinds, betting, the pot, leaving and
 * a server restart, and check that refused actions leave balances and seats as they were.
 */
package com.evtano.poker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evtano.GameTest;
import com.evtano.client.ClientShopState;
import com.evtano.economy.EconomyManager;
import com.evtano.economy.PokerManager;
import com.evtano.economy.PokerManager.Stakes;
import com.evtano.economy.RateLimiter;
import com.evtano.economy.TransactionResult;
import com.evtano.network.ShopNetwork;
import com.evtano.network.packet.ClientboundPokerStatePacket;
import com.evtano.network.packet.ServerboundPokerActionPacket;
import com.evtano.network.packet.ServerboundPokerActionPacket.Action;
import net.minecraft.launch.Launcher;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** The standing poker tables through the mod's packets: sit, bots, deal, act, pot, leave, refusals. */
class PokerTableTest extends GameTest {

    /**
     * 14000 is the world time at which the casino is open; without it, seats are refused.
     */
    private void night() {
        server.m_129783_().m_8615_(14000);
    }

    private void balance(ServerPlayer p, long coins) {
        EconomyManager.setBalance(server, p.m_20148_(), coins);
    }

    /** Sends an action as the client does; the limiter's wall-clock cooldown is reset first. */
    private static void send(Action a, Stakes stakes, int seat, long amount) {
        // Actions are rate limited per player by wall-clock time, so without clearing it, quick
        // successive actions in a test would be refused.
        RateLimiter.forget(Launcher.localPlayer().m_20148_());
        ShopNetwork.CHANNEL.sendToServer(new ServerboundPokerActionPacket(a, stakes, seat, amount));
    }

    /** Alex acts through the manager; the handler's broadcast follows as for a packet. */
    private TransactionResult alexActs(ServerPlayer alex, PokerTable.Act act) {
        TransactionResult r = PokerManager.act(alex, Stakes.LOW, act, 0);
        // The packet handler broadcasts after an action, so a direct call to the manager needs the
        // same broadcast to keep the client state fresh.
        ShopNetwork.broadcastPoker(server);
        return r;
    }

    private static ClientboundPokerStatePacket state(Stakes stakes) {
        return ClientShopState.pokerState(stakes);
    }

    @Test
    void handBetweenTwoPlayersPaysThePotAndLeaveReturnsTheStack() {
        night();
        ServerPlayer alex = Launcher.join("Alex");
        balance(player, 150_000);
        balance(alex, 100_000);

        send(Action.SIT, Stakes.LOW, 0, 0);
        // Sitting at the low table takes 100,000 of Dev's 150,000 as the stack.
        assertEquals(50_000, ClientShopState.balance());
        assertEquals(0, state(Stakes.LOW).viewerSeat());
        // The first to sit is the host.
        assertTrue(state(Stakes.LOW).viewerIsHost());
        assertEquals(100_000, state(Stakes.LOW).seats().get(0).stack());
        assertEquals(TransactionResult.SUCCESS, PokerManager.join(alex, Stakes.LOW, 1));

        send(Action.DEAL, Stakes.LOW, 0, 0);
        ClientboundPokerStatePacket s = state(Stakes.LOW);
        assertTrue(s.running());
        assertEquals(1, s.toAct(), "heads-up the button (Alex) posts the small blind and acts first");
        // 1,500 is the 500 small blind plus the 1,000 big blind.
        assertEquals(1500, s.pot());
        send(Action.CHECK, Stakes.LOW, 0, 0);
        // Dev is not to act yet; an unchanged action counter shows the check was ignored.
        assertEquals(s.actionSeq(), state(Stakes.LOW).actionSeq(), "acting out of turn is refused");

        assertEquals(TransactionResult.SUCCESS, alexActs(alex, PokerTable.Act.CALL));
        send(Action.CHECK, Stakes.LOW, 0, 0);
        assertEquals(3, state(Stakes.LOW).board().size(), "the flop is dealt");
        // Dev bets 3,000 on the flop and Alex calls, so the pot at the turn is 2,000 + 2 × 3,000 =
        // 8,000.
        send(Action.RAISE, Stakes.LOW, 0, 3000);
        assertEquals(TransactionResult.SUCCESS, alexActs(alex, PokerTable.Act.CALL));
        assertEquals(4, state(Stakes.LOW).board().size());
        assertEquals(8000, state(Stakes.LOW).pot());
        // 96,000 is what is left of Dev's 100,000 after 1,000 preflop and 3,000 on the flop.
        send(Action.ALL_IN, Stakes.LOW, 0, 96_000);
        assertEquals(TransactionResult.SUCCESS, alexActs(alex, PokerTable.Act.FOLD));

        s = state(Stakes.LOW);
        assertFalse(s.running());
        assertTrue(s.seats().get(0).winner());
        // Dev wins Alex's 4,000: 100,000 + 4,000 for Dev and 100,000 − 4,000 for Alex.
        assertEquals(104_000, s.seats().get(0).stack());
        assertEquals(96_000, s.seats().get(1).stack());

        send(Action.LEAVE, Stakes.LOW, 0, 0);
        // Leaving pays the 104,000 stack back on top of the 50,000 left after sitting.
        assertEquals(154_000, ClientShopState.balance());
        assertEquals(-1, state(Stakes.LOW).viewerSeat());
        assertEquals(alex.m_20148_(), PokerManager.host(Stakes.LOW), "the host role passes on");
    }

    @Test
    void botsAtTheHighTableActOnTicksUntilThePotIsPaid() {
        night();
        balance(player, 600_000);
        // Dev's whole 600,000 becomes the stack on seat 2.
        send(Action.SIT, Stakes.HIGH, 2, 0);
        assertEquals(0, ClientShopState.balance());
        // Both bot requests carry seat 0, yet the bots take seats 0 and 1.
        send(Action.ADD_BOT, Stakes.HIGH, 0, 0);
        send(Action.ADD_BOT, Stakes.HIGH, 0, 0);
        ClientboundPokerStatePacket s = state(Stakes.HIGH);
        assertTrue(s.seats().get(0).bot() && s.seats().get(1).bot());
        long botStack = s.seats().get(0).stack();
        // The bot's stack must lie within 10% of 600,000, the only human stack at the table.
        assertTrue(botStack >= 540_000 && botStack <= 660_000, "bot stake near the humans' average: " + botStack);
        // Leaves one bot, on seat 0, against Dev.
        send(Action.REMOVE_BOT, Stakes.HIGH, 1, 0);
        assertFalse(state(Stakes.HIGH).seats().get(1).present());

        send(Action.DEAL, Stakes.HIGH, 0, 0);
        assertTrue(state(Stakes.HIGH).running());
        assertEquals(20_000, state(Stakes.HIGH).bigBlind());
        // Whenever seat 2 is to act, Dev calls what is owed or checks when nothing is; otherwise
        // one tick lets the bot act, and 3000 passes bound the loop.
        for (int i = 0; i < 3000 && state(Stakes.HIGH).running(); i++) {
            s = state(Stakes.HIGH);
            if (s.toAct() == 2) {
                long owed = s.currentBet() - s.seats().get(2).bet();
                send(owed > 0 ? Action.CALL : Action.CHECK, Stakes.HIGH, 0, 0);
            } else {
                Launcher.tick(1);
            }
        }
        s = state(Stakes.HIGH);
        assertFalse(s.running(), "the bot finished the hand within the tick budget");
        // No chips are lost or made: the two stacks still add up to 600,000 plus the bot's
        // starting stack.
        assertEquals(600_000 + botStack, s.seats().get(0).stack() + s.seats().get(2).stack());
        assertTrue(s.seats().get(0).winner() || s.seats().get(2).winner());
    }

    @Test
    void sittingIsRefusedWhenClosedTooPoorTakenOrOffTheTable() {
        ServerPlayer alex = Launcher.join("Alex");
        balance(player, 50_000);
        // Without night() the casino is closed, so the seat is refused and the balance kept.
        send(Action.SIT, Stakes.LOW, 0, 0);
        assertEquals(-1, state(Stakes.LOW).viewerSeat(), "casino closed by day");
        assertEquals(50_000, EconomyManager.balance(player));

        night();
        balance(player, 5_000);
        send(Action.SIT, Stakes.LOW, 0, 0);
        // 5,000 is below the 10,000 the low table needs; the notice reports that amount and no
        // coins move.
        assertEquals(PokerManager.Notice.TOO_POOR.ordinal(), state(Stakes.LOW).notice());
        assertEquals(10_000, state(Stakes.LOW).noticeAmount());
        assertEquals(5_000, EconomyManager.balance(player));

        balance(player, 50_000);
        // Seat 6 is refused, seat 3 is accepted, and the whole 50,000 becomes Dev's stack.
        send(Action.SIT, Stakes.LOW, 6, 0);
        assertEquals(-1, state(Stakes.LOW).viewerSeat(), "no seat 6");
        send(Action.SIT, Stakes.LOW, 3, 0);
        assertEquals(3, state(Stakes.LOW).viewerSeat());
        // While seated at the low table, Dev cannot also sit at the high one.
        send(Action.SIT, Stakes.HIGH, 0, 0);
        assertEquals(-1, state(Stakes.HIGH).viewerSeat(), "one table at a time");
        assertEquals(0, EconomyManager.balance(player));

        send(Action.DEAL, Stakes.LOW, 0, 0);
        assertFalse(state(Stakes.LOW).running(), "no hand with a single stack");
        balance(alex, 20_000);
        // Seat 3 is Dev's, so Alex is refused there; the cooldown from that request is cleared
        // before the next join.
        assertEquals(TransactionResult.INVALID_AMOUNT, PokerManager.join(alex, Stakes.LOW, 3));
        RateLimiter.forget(alex.m_20148_());
        assertEquals(TransactionResult.SUCCESS, PokerManager.join(alex, Stakes.LOW, 4));
        // Alex is seated but is not the host, so adding a bot and dealing are both refused.
        assertEquals(TransactionResult.INVALID_AMOUNT, PokerManager.addBot(alex, Stakes.LOW));
        assertEquals(TransactionResult.INVALID_AMOUNT, PokerManager.deal(alex, Stakes.LOW));
    }

    @Test
    void serverStopReturnsStacksAndQueuedBuyIns() {
        night();
        balance(player, 750_000);
        send(Action.SIT, Stakes.HIGH, 0, 0);
        assertEquals(0, EconomyManager.balance(player));
        ServerPlayer alex = Launcher.join("Alex");
        ServerPlayer carl = Launcher.join("Carl");
        // Each of the three takes the low table's next free seat with 20,000; the deal after each
        // join starts a hand once two are seated, so Carl's join is queued.
        for (ServerPlayer p : new ServerPlayer[] {alex, Launcher.join("Bob"), carl}) {
            balance(p, 20_000);
            PokerManager.join(p, Stakes.LOW, PokerManager.table(Stakes.LOW).freeSeat());
            PokerManager.deal(alex, Stakes.LOW);
        }
        assertTrue(PokerManager.table(Stakes.LOW).isQueued(carl.m_20148_()), "Carl waits for the running hand");
        java.util.UUID carlId = carl.m_20148_();
        // The restart must pay back Dev's high-table stack and Carl's queued buy-in; Carl's id is
        // kept so his balance can be checked afterwards.
        restart();
        assertEquals(750_000, ClientShopState.balance());
        assertEquals(-1, PokerManager.table(Stakes.HIGH).seatOf(player.m_20148_()));
        assertEquals(20_000, EconomyManager.balance(server, carlId), "the queued buy-in comes back");
    }
}

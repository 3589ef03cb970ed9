/*
 * Checks what happens inside the casino when it closes. A player queued at a poker table gets the
 * buy-in back, loses the table and has the screen closed. Players seated in the running hand keep
 * their seats, and a blackjack screen without a seat closes. A holder of permanent casino access
 * keeps the poker screen open. Opening and closing are done by setting the world time and then
 * ticking so the server reacts.
 */
package com.evtano.poker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evtano.GameTest;
import com.evtano.client.ClientShopState;
import com.evtano.client.gui.BlackjackScreen;
import com.evtano.client.gui.PokerScreen;
import com.evtano.economy.EconomyManager;
import com.evtano.economy.PokerManager;
import com.evtano.economy.PokerManager.Stakes;
import com.evtano.economy.ShopSavedData;
import com.evtano.economy.TransactionResult;
import com.evtano.network.ShopNetwork;
import com.evtano.network.packet.ServerboundPokerActionPacket;
import net.minecraft.launch.Launcher;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** When the casino closes, players without a seat or a pass are sent out and their screens close. */
class CasinoEvictTest extends GameTest {

    private void openCasinoWithARunningHand() {
        // 14000 is the world time these tests use to open the casino; the ticks let the server act
        // on it.
        server.m_129783_().m_8615_(14000);
        Launcher.tick(10);
        for (String name : new String[] {"Alex", "Bob"}) {
            ServerPlayer p = Launcher.join(name);
            EconomyManager.setBalance(server, p.m_20148_(), 20_000);
            // Alex takes seat 0 and Bob seat 1, with 20,000 each, so a hand can be dealt.
            assertEquals(TransactionResult.SUCCESS, PokerManager.join(p, Stakes.LOW, name.equals("Alex") ? 0 : 1));
        }
        // Alex deals, so a hand is running when Dev arrives and any new seat is queued.
        assertEquals(TransactionResult.SUCCESS, PokerManager.deal(server.m_6846_().m_11255_("Alex"), Stakes.LOW));
        mc().m_91152_(new PokerScreen(null, Stakes.LOW));
    }

    private void closeCasino() {
        // One full day of 24,000 plus 1000 gives a time at which the casino is closed.
        server.m_129783_().m_8615_(24_000 + 1000);
        Launcher.tick(10);
    }

    @Test
    void closingSendsOutAQueuedPlayerWithARefundAndKeepsTheSeated() {
        openCasinoWithARunningHand();
        EconomyManager.setBalance(server, player.m_20148_(), 30_000);
        // Dev asks for seat 2 while the hand runs, so the seat is queued and all 30,000 go into
        // the buy-in.
        ShopNetwork.CHANNEL.sendToServer(new ServerboundPokerActionPacket(
                ServerboundPokerActionPacket.Action.SIT, Stakes.LOW, 2, 0));
        assertTrue(ClientShopState.pokerState(Stakes.LOW).queued());
        assertEquals(0, EconomyManager.balance(player));

        closeCasino();
        assertNull(mc().f_91080_, "the poker screen closed");
        assertEquals(30_000, EconomyManager.balance(player), "the queued buy-in came back");
        // The queue entry is gone, while Alex keeps the seat from the running hand.
        assertEquals(null, PokerManager.stakesOf(player.m_20148_()));
        assertEquals(Stakes.LOW, PokerManager.stakesOf(server.m_6846_().m_11255_("Alex").m_20148_()));
    }

    @Test
    void closingClosesTheBlackjackScreenOfAPlayerWhoDidNotSit() {
        server.m_129783_().m_8615_(14000);
        Launcher.tick(10);
        // Dev opens the blackjack screen without sitting anywhere.
        mc().m_91152_(new BlackjackScreen(null));
        closeCasino();
        assertNull(mc().f_91080_);
    }

    @Test
    void aPassHolderStaysInTheCasino() {
        // The pass is granted before the casino opens; Dev then only has the poker screen open,
        // without a seat, and it must stay open when the casino closes.
        ShopSavedData.get(server).grantPermanentCasinoAccess(player.m_20148_());
        openCasinoWithARunningHand();
        closeCasino();
        assertTrue(mc().f_91080_ instanceof PokerScreen);
    }
}

/*
 * Tests that drive the tournament the way a client would. Join and poker-action packets go out on
 * ShopNetwork.CHANNEL. The results are read back from the client snapshot that view() returns, and
 * from the static state in TournamentManager. Launcher.tick moves game time forward, so the order
 * of ticks and packets in each test decides what state is reached. The last test builds Tournament
 * objects directly, with seeded randomness, to check the payout table without a server.
 */
package com.evtano.poker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evtano.GameTest;
import com.evtano.client.ClientShopState;
import com.evtano.economy.EconomyManager;
import com.evtano.economy.PokerManager.Stakes;
import com.evtano.economy.ShopSavedData;
import com.evtano.economy.TournamentManager;
import com.evtano.network.ShopNetwork;
import com.evtano.network.packet.ClientboundPokerStatePacket;
import com.evtano.network.packet.ClientboundTournamentPacket;
import com.evtano.network.packet.ServerboundPokerActionPacket;
import com.evtano.network.packet.ServerboundPokerActionPacket.Action;
import com.evtano.network.packet.ServerboundTournamentJoinPacket;
import java.util.Random;
import net.minecraft.launch.Launcher;
import net.minecraft.launch.Output;
import org.junit.jupiter.api.Test;

/** The server-wide tournament through its packets and manager, and the payout rule it rests on. */
class TournamentTest extends GameTest {

    private static void join() {
        ShopNetwork.CHANNEL.sendToServer(new ServerboundTournamentJoinPacket());
    }

    /**
     * Every action is sent at TOURNAMENT stakes, and the two trailing numbers are always 0.
     */
    private static void send(Action a) {
        ShopNetwork.CHANNEL.sendToServer(new ServerboundPokerActionPacket(a, Stakes.TOURNAMENT, 0, 0));
    }

    /**
     * This reads the tournament snapshot the client last received, so it shows only what the
     * server has already sent back.
     */
    private static ClientboundTournamentPacket view() {
        return ClientShopState.turnier();
    }

    @Test
    void joinLeaveAndRebuyChargeTheBuyInOnce() {
        // Without this first tick no tournament runs yet, and the join below would have nothing to
        // enter.
        Launcher.tick(1);
        assertTrue(TournamentManager.laeuft(), "the first tick starts the unscheduled tournament");
        // 50,000 is too little for the buy-in, so the join is refused and the balance stays
        // untouched.
        EconomyManager.setBalance(server, player.m_20148_(), 50_000);
        join();
        assertFalse(view().dabei(), "not enough money for the buy-in");
        assertEquals(50_000, ClientShopState.balance());

        // From 250,000 the join leaves 150,000, which shows a buy-in of 100,000 charged once; the
        // entry then gets a stack of 10,000 and a bounty of 20,000.
        EconomyManager.setBalance(server, player.m_20148_(), 250_000);
        join();
        assertTrue(view().dabei());
        assertEquals(150_000, ClientShopState.balance());
        assertEquals(10_000, view().meinStack());
        assertEquals(20_000, view().meinKopfgeld(), "the bounty on the player's head");
        assertEquals(0, view().meinGesichert());

        // Leaving turns rebuy() on, and the next join takes another 100,000, bringing 150,000 down
        // to 50,000, with a fresh stack of 10,000.
        send(Action.LEAVE_TOURNAMENT);
        assertTrue(view().rebuy());
        join();
        assertEquals(50_000, ClientShopState.balance(), "the rebuy costs another buy-in");
        assertEquals(10_000, view().meinStack());
        // The second leave-and-join changes nothing: the balance stays at 50,000 and rebuy() is
        // now false.
        send(Action.LEAVE_TOURNAMENT);
        join();
        assertEquals(50_000, ClientShopState.balance(), "GOLD allows one re-entry only");
        assertFalse(view().rebuy());
    }

    @Test
    void watchingPlayerPlaysHandsAtTheEngineAndIsToldWhenBack() {
        Launcher.tick(1);
        EconomyManager.setBalance(server, player.m_20148_(), 100_000);
        join();
        // The output is drained first, so the check below sees only the reply to WATCH.
        Output.drain();
        send(Action.WATCH);
        assertTrue(joined(Output.drain()).contains("Back at the table"));

        int acted = 0;
        // The loop runs at most 4000 rounds and stops after two actions. Ticks pass only in rounds
        // where the player does not act, and WATCH is re-sent every 50 rounds, so at most 50 ticks
        // pass between two WATCH packets.
        for (int i = 0; i < 4000 && acted < 2; i++) {
            if (i % 50 == 0) send(Action.WATCH);
            ClientboundPokerStatePacket s = ClientShopState.pokerState(Stakes.TOURNAMENT);
            // The player acts only while a hand is running and the seat to act is the viewer's own
            // seat.
            if (s != null && s.running() && s.toAct() == s.viewerSeat()) {
                int seq = s.actionSeq();
                // It calls when the table's current bet is above the bet already in front of the
                // seat, and checks otherwise, so the player never folds out of the hand.
                send(s.currentBet() > s.seats().get(s.viewerSeat()).bet() ? Action.CALL : Action.CHECK);
                // This is read straight after the send, with no tick between, so a higher
                // actionSeq shows the server applied the action at once.
                assertTrue(ClientShopState.pokerState(Stakes.TOURNAMENT).actionSeq() > seq, "the action was taken");
                acted++;
            } else {
                Launcher.tick(1);
            }
        }
        assertEquals(2, acted, "the watched table dealt the player in within the tick budget");

        // These ticks run past ZUSCHAUER_FRIST with no WATCH sent, and a new WATCH must again
        // report the player back at the table.
        Launcher.tick(TournamentManager.ZUSCHAUER_FRIST + 1);
        Output.drain();
        send(Action.WATCH);
        assertTrue(joined(Output.drain()).contains("Back at the table"), "back after the watch report ran out");
    }

    @Test
    void blindsRiseWithThePlayingTime() {
        // No tournament is started by hand here, so these ticks count from the test's start:
        // STUFE_TICKS − 1 of them still give level 1, and two more give level 2 with blinds of 75
        // and 150.
        Launcher.tick(Tournament.STUFE_TICKS - 1);
        assertEquals(1, view().stufe());
        Launcher.tick(2);
        assertEquals(2, view().stufe());
        assertEquals(75, view().sb());
        assertEquals(150, view().bb());
    }

    @Test
    void lastPlayerStandingIsPaidFirstPlaceAndTheNextStartIsScheduled() {
        Launcher.tick(1);
        EconomyManager.setBalance(server, player.m_20148_(), 100_000);
        join();
        Tournament t = TournamentManager.turnier();
        // Emptying every bot's stack leaves the player as the only one holding chips.
        for (Tournament.Spieler s : t.alle()) if (s.bot) s.stack = 0;
        // The prize is read before the tick, because after that tick turnier() returns null.
        long prize = t.auszahlung(1);
        assertTrue(prize > t.auszahlung(2) && t.auszahlung(2) > 0);
        Launcher.tick(1);

        assertNull(TournamentManager.turnier());
        // The balance of 100,000 went fully into the buy-in, so afterwards it equals the first
        // prize plus the player's own bounty of 20,000.
        assertEquals(prize + 20_000, EconomyManager.balance(player), "first prize and the own bounty");
        assertEquals(TournamentManager.PAUSE_TICKS, TournamentManager.bisZumNaechsten(server));
    }

    @Test
    void scheduledStartSurvivesRestartAndStopDropsTheRunningTournament() {
        Launcher.tick(1);
        assertTrue(TournamentManager.laeuft());
        long now = server.m_129783_().m_46467_();
        // A start is stored in the saved data 100 units after now, for class PLATIN. This is what
        // must outlast the restart.
        ShopSavedData.get(server).setTournamentSchedule(now + 100, "PLATIN");
        restart();
        assertNull(TournamentManager.turnier(), "the stop drops the running tournament");
        // After 90 ticks the stored start has not arrived yet, so a countdown between 1 and 20 is
        // expected.
        Launcher.tick(90);
        assertFalse(TournamentManager.laeuft());
        assertTrue(view().bisStart() > 0 && view().bisStart() <= 20, "countdown " + view().bisStart());
        assertEquals(Tournament.Klasse.PLATIN.buyIn, view().buyIn(), "the waiting room shows the next class");
        // Twenty more ticks pass the stored start, and the tournament that opens carries the
        // PLATIN buy-in.
        Launcher.tick(20);
        assertTrue(TournamentManager.laeuft());
        assertEquals(Tournament.Klasse.PLATIN.buyIn, view().buyIn());
    }

    @Test
    void payoutTableSharesExactlyThePoolAndPaysTheWinnerMost() {
        // Each field size seeds its own Random, so the runs repeat exactly. All entrants are
        // registered as bots, with distinct UUIDs.
        for (int field : new int[] {6, 20, 41, 150}) {
            Tournament t = new Tournament(new Random(field));
            for (int i = 0; i < field; i++) t.anmelden(new java.util.UUID(1, i), "p" + i, true);
            long sum = 0;
            // Paid places run from 1 to bezahltePlaetze(), and their sum must equal preispool()
            // exactly. The place just after the last paid one must pay 0.
            for (int p = 1; p <= t.bezahltePlaetze(); p++) sum += t.auszahlung(p);
            assertEquals(t.preispool(), sum, field + " entrants");
            assertTrue(t.auszahlung(1) > t.auszahlung(2), field + " entrants: first " + t.auszahlung(1)
                    + ", second " + t.auszahlung(2));
            assertEquals(0, t.auszahlung(t.bezahltePlaetze() + 1));
        }
    }
}

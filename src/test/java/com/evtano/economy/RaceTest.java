/*
 * Checks the horse race from bet to payout: a bet goes in by packet or by RaceManager.bet, the
 * stake leaves at once, and any winnings wait in saved data until the tick the race animation
 * ends. RaceSimulator replays a race from its seed, so a bet's returned outcome can be rebuilt and
 * compared. payoutFor pays full odds for first place, 40% of that for second, 15% for third and
 * nothing below. Refused bets leave the balance untouched.
 */
package com.evtano.economy;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evtano.GameTest;
import com.evtano.client.ClientShopState;
import com.evtano.network.ShopNetwork;
import com.evtano.network.packet.ServerboundRaceBetPacket;
import com.evtano.race.RaceHorse;
import com.evtano.race.RaceSimulator;
import java.util.UUID;
import net.minecraft.launch.Launcher;
import org.junit.jupiter.api.Test;

/** The horse race: a bet by packet, the replay from the seed, the payout after the animation; odds and refusals. */
class RaceTest extends GameTest {

    private ShopSavedData data() {
        return ShopSavedData.get(server);
    }

    private long now() {
        // Server world time, used to count the ticks left until a payout is due.
        return server.m_129783_().m_46467_();
    }

    @Test
    void betByPacketPaysPlaceMoneyOnceTheAnimationIsOver() {
        Casino.night();
        Casino.setBalance(player, 1_000_000);
        UUID id = player.m_20148_();
        long before = 1_000_000;
        // Bets 10,000 on the favourite up to 20 times, stopping once a race leaves a payout
        // pending.
        for (int i = 0; i < 20 && !data().hasPendingRacePayout(id); i++) {
            Casino.pause();
            ShopNetwork.CHANNEL.sendToServer(new ServerboundRaceBetPacket(0, 10_000));
            before -= 10_000;
            assertEquals(before, ClientShopState.balance(), "the stake is taken at once");
        }
        assertTrue(data().hasPendingRacePayout(id), "the favourite placed in one of 20 races");
        Casino.favouritePaysAtTheRacesEnd(player, 10_000, before);
    }

    @Test
    void raceReplaysFromItsSeedAndPaysByPlace() {
        Casino.night();
        Casino.setBalance(player, 1_000_000);
        RaceManager.RaceOutcome out = RaceManager.bet(player, 2, 25_000);
        assertTrue(out.ok());
        RaceSimulator.RaceResult replay = RaceSimulator.simulate(out.seed());
        assertArrayEquals(replay.finishOrder(), out.finishOrder());
        int place = 1;
        while (replay.finishOrder()[place - 1] != 2) place++;
        assertEquals(place, out.place());
        assertEquals(RaceManager.payoutFor(25_000, 2, place), out.payout());

        // If the favourite's odds were 2.0, a 10,000 stake would pay 20,000, 8,000 and 3,000 for
        // places one to three.
        assertEquals(Math.round(10_000 * RaceHorse.oddsOf(0)), RaceManager.payoutFor(10_000, 0, 1));
        assertEquals(Math.round(10_000 * RaceHorse.oddsOf(0) * 0.4), RaceManager.payoutFor(10_000, 0, 2));
        assertEquals(Math.round(10_000 * RaceHorse.oddsOf(0) * 0.15), RaceManager.payoutFor(10_000, 0, 3));
        assertEquals(0, RaceManager.payoutFor(10_000, 0, 4));
        for (int lane = 0; lane < RaceHorse.COUNT; lane++) {
            RaceHorse h = RaceHorse.FIELD.get(lane);
            // Expected return per unit staked must stay below 1 on every horse.
            assertTrue(h.expectedShare() * h.payoutMultiplier() < 1.0, "the house keeps an edge on " + h.key());
            // Odds never fall from one lane to the next, so lane 0 is the favourite.
            assertTrue(lane == 0 || RaceHorse.oddsOf(lane) >= RaceHorse.oddsOf(lane - 1), "stronger runners pay less");
        }
    }

    @Test
    void betsRefusedWhenClosedOffTheBoardOrUnaffordable() {
        Casino.setBalance(player, 500_000);
        // Before night the bet is refused as closed.
        assertEquals(TransactionResult.PRISMA_SHOP_CLOSED, RaceManager.bet(player, 0, 5_000).result());
        Casino.night();
        Casino.pause();
        // 7,000 is refused as an amount, while 5,000 is accepted elsewhere in these tests.
        assertEquals(TransactionResult.INVALID_AMOUNT, RaceManager.bet(player, 0, 7_000).result());
        Casino.pause();
        // Lane COUNT is one past the last horse.
        assertEquals(TransactionResult.INVALID_AMOUNT, RaceManager.bet(player, RaceHorse.COUNT, 5_000).result());
        Casino.pause();
        assertEquals(TransactionResult.NOT_ENOUGH_MONEY, RaceManager.bet(player, 0, 1_000_000).result());
        // None of the three refusals took any money.
        assertEquals(500_000, Casino.balance(player));
    }

    /** A second winning bet before the first payout is delivered must not erase it. */
    @Test
    void twoWinningBetsBeforeTheFirstPayoutArePaidBoth() {
        Casino.night();
        Casino.setBalance(player, 1_000_000);
        long expected = 1_000_000;
        int wins = 0;
        // expected adds each payout and subtracts each stake; the loop stops at two wins or 40
        // bets.
        for (int i = 0; i < 40 && wins < 2; i++) {
            Casino.pause();
            RaceManager.RaceOutcome out = RaceManager.bet(player, 0, 5_000);
            expected += out.payout() - 5_000;
            if (out.payout() > 0) wins++;
        }
        assertEquals(2, wins);
        // Ticks exactly to the time the pending payout is ready; the balance must then include
        // both wins.
        Launcher.tick((int) (data().pendingRaceReadyAt(player.m_20148_()) - now()));
        assertEquals(expected, Casino.balance(player));
    }
}

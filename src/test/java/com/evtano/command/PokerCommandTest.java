/*
 * Covers /shop poker: the tournament report, start and join, the session log with its marks, and
 * the switch for the bots' range balancing. Starting a tournament, switching the log and switching
 * balancing are refused at Dev's starting level and accepted at level 2, while the plain reports
 * answer anyone.
 */
package com.evtano.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evtano.GameTest;
import com.evtano.economy.EconomyManager;
import com.evtano.economy.TournamentManager;
import com.evtano.poker.PokerBot;
import com.evtano.poker.SessionLog;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.launch.Launcher;
import net.minecraft.launch.Output;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** /shop poker: tournament report, start and entry, the session log and range balancing. */
class PokerCommandTest extends GameTest {

    @AfterEach
    void forgetPokerState() {
        // These are static states that survive the per-test world restart, so the tournament is
        // dropped, the log turned off and balancing turned back on after each test.
        TournamentManager.vergiss();
        SessionLog.schalte(false);
        PokerBot.balancieren = true;
    }

    @Test
    void tournamentStartNeedsLevelTwoAndTheReportFollowsIt() {
        // Refused at the starting level: no tournament runs, and the report says so without
        // failing.
        assertTrue(joined(run("/shop poker tournament start")).contains("[failure]"));
        assertFalse(TournamentManager.laeuft());
        assertTrue(joined(run("/shop poker tournament")).contains("No tournament"));
        player.setPermissionLevel(2);
        run("/shop poker tournament start");
        assertTrue(TournamentManager.laeuft());
        int field = TournamentManager.turnier().teilnehmer();
        // Right after the start the report names the whole field as "n of n players".
        assertTrue(joined(run("/shop poker tournament")).contains(field + " of " + field + " players"));
    }

    @Test
    void tournamentJoinChargesTheBuyInAndNeedsAPlayer() {
        player.setPermissionLevel(2);
        run("/shop poker tournament start");
        long buyIn = TournamentManager.turnier().buyIn();
        run("/shop poker tournament join");
        // Dev's 100 does not cover the buy-in here, so joining is refused and nothing is charged.
        assertFalse(TournamentManager.imTurnier(player.m_20148_()));
        assertEquals(100, EconomyManager.balance(player));
        // The buy-in plus 5 leaves exactly 5 after joining.
        EconomyManager.setBalance(server, player.m_20148_(), buyIn + 5);
        run("/shop poker tournament join");
        assertTrue(TournamentManager.imTurnier(player.m_20148_()));
        assertEquals(5, EconomyManager.balance(player));
        Output.drain();
        // A level 4 console source with no player behind it: join returns 0 and the failure reply
        // is tagged "[console]".
        CommandSourceStack console = new CommandSourceStack(server, null, 4);
        assertEquals(0, Commands.perform(Launcher.dispatcher(), console, "shop poker tournament join"));
        assertTrue(joined(Output.drain()).contains("[console] [failure]"));
    }

    @Test
    void markIsRefusedWhileTheLogIsOffAndCountedWhileOn() {
        // A mark is refused while the log is off, and the log itself cannot be switched at the
        // starting level.
        assertTrue(joined(run("/shop poker merken schon aus")).contains("[failure]"));
        assertTrue(joined(run("/shop poker mitschrieb an")).contains("[failure]"));
        assertFalse(SessionLog.laeuft());
        player.setPermissionLevel(2);
        run("/shop poker mitschrieb an");
        assertTrue(SessionLog.laeuft());
        // With the log on a mark is counted; after switching off, a later mark is refused and the
        // count stays at 1.
        run("/shop poker merken seltsamer call");
        assertEquals(1, SessionLog.markierungen());
        run("/shop poker mitschrieb aus");
        assertFalse(SessionLog.laeuft());
        assertTrue(joined(run("/shop poker merken danach")).contains("[failure]"));
        assertEquals(1, SessionLog.markierungen());
    }

    @Test
    void balancingIsSwitchedOnlyByLevelTwo() {
        // The plain query works at any level, but switching needs level 2; when off, the report
        // reads "AUS".
        assertTrue(joined(run("/shop poker balance off")).contains("[failure]"));
        assertTrue(PokerBot.balancieren);
        assertFalse(joined(run("/shop poker balance")).contains("[failure]"));
        player.setPermissionLevel(2);
        run("/shop poker balance off");
        assertFalse(PokerBot.balancieren);
        assertTrue(joined(run("/shop poker balance")).contains("AUS"));
        run("/shop poker balance on");
        assertTrue(PokerBot.balancieren);
    }
}

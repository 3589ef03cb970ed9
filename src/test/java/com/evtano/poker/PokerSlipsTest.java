/*
 * Checks details of the poker engine that a plain hand does not reach: what the opponent model
 * records and when, the time to think across streets, the hand log, the tournament's button
 * rotation, equity when hands tie, a bot's answer to a raise, and the raise slider driven by
 * simulated mouse input. Most tests seat Dev and Alex at the low table and play through
 * PokerManager directly, broadcasting the state afterwards as a packet would. The slider tests
 * find the screen's controls by reading its private hitbox list through reflection.
 */
package com.evtano.poker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evtano.GameTest;
import com.evtano.client.gui.PokerScreen;
import com.evtano.client.gui.PokerTableChoiceScreen;
import com.evtano.economy.EconomyManager;
import com.evtano.economy.PokerManager;
import com.evtano.economy.PokerManager.Stakes;
import com.evtano.economy.RateLimiter;
import com.evtano.economy.TransactionResult;
import com.evtano.network.ShopNetwork;
import com.evtano.network.packet.ServerboundPokerActionPacket;
import com.evtano.network.packet.ServerboundPokerActionPacket.Action;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import net.minecraft.launch.Launcher;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** Rules of the poker engine, its bots, its grace period and the raise slider. */
class PokerSlipsTest extends GameTest {

    /**
     * Alex's server player, set by twoAtTheLowTable before any hand is dealt.
     */
    private ServerPlayer alex;

    /** Dev on seat 0 and Alex on seat 1 of the low table, 100,000 each, casino open. */
    private void twoAtTheLowTable() {
        server.m_129783_().m_8615_(14000);
        alex = Launcher.join("Alex");
        EconomyManager.setBalance(server, player.m_20148_(), 100_000);
        EconomyManager.setBalance(server, alex.m_20148_(), 100_000);
        assertEquals(TransactionResult.SUCCESS, PokerManager.join(player, Stakes.LOW, 0));
        assertEquals(TransactionResult.SUCCESS, PokerManager.join(alex, Stakes.LOW, 1));
    }

    private TransactionResult act(ServerPlayer who, PokerTable.Act act, long target) {
        TransactionResult r = PokerManager.act(who, Stakes.LOW, act, target);
        // A direct call to PokerManager sends no state to the clients, so the broadcast is done
        // here to keep the client view in step.
        ShopNetwork.broadcastPoker(server);
        return r;
    }

    /** Alex (button, small blind) calls and folds on the flop; Dev only posts and checks. */
    private void handAlexEntersAndFolds() {
        // Heads-up, Alex sits on the button and posts the small blind, so Alex acts first before
        // the flop and Dev acts first after it.
        assertEquals(TransactionResult.SUCCESS, PokerManager.deal(player, Stakes.LOW));
        assertEquals(TransactionResult.SUCCESS, act(alex, PokerTable.Act.CALL, 0));
        // Dev's big-blind check closes the preflop round; the second check opens the flop.
        assertEquals(TransactionResult.SUCCESS, act(player, PokerTable.Act.CHECK, 0));
        assertEquals(TransactionResult.SUCCESS, act(player, PokerTable.Act.CHECK, 0));
        assertEquals(TransactionResult.SUCCESS, act(alex, PokerTable.Act.FOLD, 0));
        assertFalse(PokerManager.table(Stakes.LOW).running());
    }

    @Test
    void theOpponentModelCountsAVoluntaryCallAsAnEntry() {
        OpponentModel.vergiss();
        twoAtTheLowTable();
        handAlexEntersAndFolds();
        // The profiles are updated when the next deal starts, not when the hand ends.
        assertEquals(TransactionResult.SUCCESS, PokerManager.deal(player, Stakes.LOW), "the next deal observes the hand");
        // Both profiles count one hand; Alex's voluntary call adds one to the second field, while
        // Dev's checked big blind adds nothing.
        assertEquals(new OpponentModel.Profil(1, 1, 0), OpponentModel.profil("Alex"));
        assertEquals(new OpponentModel.Profil(1, 0, 0), OpponentModel.profil("Dev"), "a checked big blind is no entry");
    }

    @Test
    void actingFirstOnTheNextStreetGivesAFreshTimeToThink() {
        twoAtTheLowTable();
        assertEquals(TransactionResult.SUCCESS, PokerManager.deal(player, Stakes.LOW));
        assertEquals(TransactionResult.SUCCESS, act(alex, PokerTable.Act.CALL, 0));
        // Dev checks 10 ticks before BEDENKZEIT has passed; 20 ticks later more than BEDENKZEIT
        // has passed since Dev's preflop turn began, so a deadline carried over from preflop would
        // fold Dev.
        Launcher.tick(PokerManager.BEDENKZEIT - 10);
        assertEquals(TransactionResult.SUCCESS, act(player, PokerTable.Act.CHECK, 0));
        Launcher.tick(20);
        PokerTable t = PokerManager.table(Stakes.LOW);
        assertEquals(0, t.toAct(), "Dev opens the flop and is not folded on the old deadline");
        assertFalse(t.seat(0).folded);
    }

    @Test
    void theHandLogNamesThisHandsDealerAndTheChipsACallPutsIn() {
        twoAtTheLowTable();
        // Level 2 allows the log command below.
        player.setPermissionLevel(2);
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // The hand log is written to standard error, so it is captured here; the finally block
        // switches the log off and restores the stream.
        System.setErr(new PrintStream(log, true));
        try {
            run("/shop poker mitschrieb an");
            handAlexEntersAndFolds();
            assertEquals(TransactionResult.SUCCESS, PokerManager.deal(player, Stakes.LOW), "the next deal logs the hand");
        } finally {
            run("/shop poker mitschrieb aus");
            System.setErr(err);
        }
        String hand = log.toString();
        // Alex on seat 1 appears as Platz 2, so the log numbers seats from 1.
        assertTrue(hand.contains("Dealer Platz 2"), "Alex holds the button: " + hand);
        // The blinds are 500 and 1,000, so the small blind's call puts in 500 more; (?s) lets the
        // pattern match across the log's lines.
        assertTrue(hand.matches("(?s).*preflop  Platz 2 Alex +call +500 .*"), "the small blind calls 500: " + hand);
    }

    @Test
    void refusedDealsAddNoHandToTheOpponentModel() {
        OpponentModel.vergiss();
        twoAtTheLowTable();
        // With Alex gone only one stack remains, so both deals are refused.
        assertEquals(TransactionResult.SUCCESS, PokerManager.leave(alex, Stakes.LOW));
        assertEquals(TransactionResult.INVALID_AMOUNT, PokerManager.deal(player, Stakes.LOW));
        assertEquals(TransactionResult.INVALID_AMOUNT, PokerManager.deal(player, Stakes.LOW));
        assertEquals(0, OpponentModel.profil("Dev").haende(), "no hand was played yet");

        // Alex rejoins straight after leaving, so the limiter's cooldown is cleared first to keep
        // the join from being refused.
        RateLimiter.forget(alex.m_20148_());
        assertEquals(TransactionResult.SUCCESS, PokerManager.join(alex, Stakes.LOW, 1));
        handAlexEntersAndFolds();
        assertEquals(TransactionResult.SUCCESS, PokerManager.leave(alex, Stakes.LOW));
        // Refused deals after a played hand must not count that hand again.
        assertEquals(TransactionResult.INVALID_AMOUNT, PokerManager.deal(player, Stakes.LOW));
        assertEquals(TransactionResult.INVALID_AMOUNT, PokerManager.deal(player, Stakes.LOW));
        RateLimiter.forget(alex.m_20148_());
        assertEquals(TransactionResult.SUCCESS, PokerManager.join(alex, Stakes.LOW, 1));
        // This deal takes in the one finished hand, so the count goes from 0 to 1.
        assertEquals(TransactionResult.SUCCESS, PokerManager.deal(player, Stakes.LOW));
        assertEquals(1, OpponentModel.profil("Dev").haende(), "one hand played, one hand counted");
    }

    @Test
    void theEstimatedButtonMovesOneSeatEachHand() {
        // The static value is saved here and restored in finally, since it outlives this test.
        double konfrontation = Tournament.KONFRONTATION;
        Tournament.KONFRONTATION = 0; // blinds only: the small blind ends -50 or +100
        try {
            // A fixed seed makes the four-player tournament repeatable.
            Tournament t = new Tournament(new Random(3));
            for (int i = 0; i < 4; i++) t.anmelden(new UUID(7, i), "b" + i, true);
            t.starte();
            List<Tournament.Spieler> field = t.alle();
            Set<Tournament.Spieler> smallBlinds = new HashSet<>();
            for (int hand = 0; hand < 4; hand++) {
                Map<Tournament.Spieler, Long> before = new HashMap<>();
                for (Tournament.Spieler s : field) before.put(s, s.stack);
                for (int i = 0; i < Tournament.HAND_TICKS; i++) t.tick();
                for (Tournament.Spieler s : field) {
                    // Each stack is compared with its value before the hand; with only the blinds
                    // moving chips, a change of -50 or +100 marks the small blind.
                    long d = s.stack - before.get(s);
                    if (d == -50 || d == 100) smallBlinds.add(s);
                }
            }
            // Four different small blinds in four hands show that the blinds move one seat per
            // hand.
            assertEquals(4, smallBlinds.size(), "four hands, four different small blinds at a table of four");
        } finally {
            Tournament.KONFRONTATION = konfrontation;
        }
    }

    @Test
    void aTieSharesTheWinAmongAllTiedHands() {
        // Hole cards 2 and 3 cannot improve on the royal flush in hearts on the board, so every
        // hand plays the board and ties.
        List<Card> hole = List.of(new Card(2, 0), new Card(3, 2));
        List<Card> royalBoard = List.of(new Card(10, 1), new Card(11, 1), new Card(12, 1), new Card(13, 1),
                new Card(14, 1));
        // Against one opponent the tie shares the win, 0.5; against two it is split three ways,
        // 1/3.
        assertEquals(0.5, Equity.of(hole, royalBoard, 1, 0, new Random(1)), 1e-9);
        assertEquals(1.0 / 3, Equity.of(hole, royalBoard, 2, 0, new Random(1)), 1e-9, "a three-way split pot");
    }

    @Test
    void aBotWithAcesReRaisesABigRaiseInsteadOfFolding() {
        server.m_129783_().m_8615_(14000);
        EconomyManager.setBalance(server, player.m_20148_(), 100_000);
        assertEquals(TransactionResult.SUCCESS, PokerManager.join(player, Stakes.LOW, 0));
        assertEquals(TransactionResult.SUCCESS, PokerManager.addBot(player, Stakes.LOW));
        assertEquals(TransactionResult.SUCCESS, PokerManager.deal(player, Stakes.LOW));
        PokerTable table = PokerManager.table(Stakes.LOW);
        PokerTable.Seat bot = table.seat(1);
        // After the deal the bot's hole cards are replaced with two aces, so the hand it decides
        // on is known.
        bot.hole.clear();
        bot.hole.addAll(List.of(new Card(14, 0), new Card(14, 1)));

        // Ticks, at most 400 times, until the bot has acted and Dev is to act.
        for (int i = 0; i < 400 && table.toAct() != 0; i++) Launcher.tick(1);
        assertEquals(0, table.toAct(), "the bot opened or limped from the button");
        // Dev raises to 40,000; the next loop ticks while the bot is to act.
        assertEquals(TransactionResult.SUCCESS, act(player, PokerTable.Act.RAISE, 40_000));
        for (int i = 0; i < 400 && table.toAct() == 1; i++) Launcher.tick(1);
        assertFalse(bot.folded, "aces facing a raise do not fold");
        // 77,000 is Dev's 40,000 plus a further 37,000, the smallest re-raise the test accepts.
        assertTrue(bot.bet >= 40_000 + 37_000, "the bot re-raised by at least the last raise: " + bot.bet);
    }

    // ---- the raise slider ----------------------------------------------------------------------

    private static float[] hitbox(String action) throws ReflectiveOperationException {
        // The screen keeps its clickable areas in a private list; each entry has action, x, y, w
        // and h accessors, which get reads by name.
        Field f = PokerScreen.class.getDeclaredField("hitboxes");
        f.setAccessible(true);
        for (Object box : (List<?>) f.get(mc().f_91080_)) {
            if (!action.equals(get(box, "action"))) continue;
            return new float[] {(float) get(box, "x"), (float) get(box, "y"), (float) get(box, "w"), (float) get(box, "h")};
        }
        throw new AssertionError("no " + action + " control on screen");
    }

    private static Object get(Object record, String component) throws ReflectiveOperationException {
        // Calls the accessor named component on the object, even when it is not public.
        Method m = record.getClass().getDeclaredMethod(component);
        m.setAccessible(true);
        return m.invoke(record);
    }

    /** Drags the slider knob to a track position (0 left end, 1 right end) and presses raise. */
    private void raiseWithSliderAt(int end) throws ReflectiveOperationException {
        // Rendering a frame lays out the controls, so the hitbox list is current before it is
        // read.
        mc().renderFrame(0f);
        float[] slider = hitbox("slider");
        // The screen's layout: scale s, track 260 s wide centred on the 480 px screen.
        float s = Math.min(Math.min(480 - 24, 900f) / 900f, Math.min(270 - 16, 600f) / 600f);
        // The 260-wide track spans 130·s on each side of the centre 240, about 184.97 to 295.03.
        double left = 240 - 130 * s, right = 240 + 130 * s;
        double y = slider[1] + slider[3] / 2;
        // Drags from the screen centre to the chosen end at the slider's vertical middle; any
        // value other than 0 selects the right end.
        mc().drag(240, y, end == 0 ? left : right, y, 0);
        // The layout is refreshed before the raise button's position is read.
        mc().renderFrame(0f);
        float[] raise = hitbox("raise");
        // The click goes out as a rate-limited action, so the cooldown is cleared first.
        RateLimiter.forget(player.m_20148_());
        assertTrue(mc().click(raise[0] + raise[2] / 2, raise[1] + raise[3] / 2, 0));
    }

    @Test
    void theSliderTrackEndsGiveTheMinimumRaiseAndAllIn() throws ReflectiveOperationException {
        twoAtTheLowTable();
        mc().m_91152_(new PokerTableChoiceScreen(null));
        // The low-stakes tile, at the choice screen's layout (620x380 design scaled to the screen).
        float s = Math.min(Math.min(480 - 24, 620f) / 620f, Math.min(270 - 16, 380f) / 380f);
        float px = (480 - 620 * s) / 2f, py = (270 - 380 * s) / 2f;
        // Two tiles 230·s wide with a 26·s gap are centred in the design; px is about 32.8, so the
        // left tile starts near x = 77.6.
        float tileX = px + (620 * s - (230 * s * 2 + 26 * s)) / 2f;
        // Clicks the middle of the left tile, near (154.4, 142.2): 115·s across, and 26% of the
        // design height plus 102·s down.
        mc().click(tileX + 115 * s, py + 380 * s * 0.26f + 102 * s, 0);
        assertTrue(mc().f_91080_ instanceof PokerScreen);

        RateLimiter.forget(player.m_20148_());
        ShopNetwork.CHANNEL.sendToServer(new ServerboundPokerActionPacket(Action.DEAL, Stakes.LOW, 0, 0));
        assertEquals(TransactionResult.SUCCESS, act(alex, PokerTable.Act.CALL, 0));
        PokerTable table = PokerManager.table(Stakes.LOW);
        assertEquals(0, table.toAct());

        // After Alex's call Dev may raise; with a big blind of 1,000 the minimum raise is to
        // 2,000.
        raiseWithSliderAt(0);
        assertEquals(2_000, table.seat(0).bet, "the track's left end is the minimum raise");

        // Alex raises to 6,000, so Dev faces a bet before moving the slider to the right end.
        assertEquals(TransactionResult.SUCCESS, act(alex, PokerTable.Act.RAISE, 6_000));
        raiseWithSliderAt(1);
        assertEquals(0, table.seat(0).stack, "the track's right end is all in");
    }
}

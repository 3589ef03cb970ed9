/*
 * Draws a poker table from the last ClientboundPokerStatePacket it holds and turns clicks into
 * ServerboundPokerActionPacket sends, while the server decides the game. Each packet goes through
 * onState, which first diffs it against the previous state in soundsFor to fire sounds, seat
 * action labels, bot speech bubbles and win streaks, then records card flight start times in
 * dealtAt and only then stores the packet. Each draw pass in m_88315_ advances screenTime,
 * rebuilds the hitboxes list and pendingTip, and stacks header, table, lobby row, message line and
 * action bar from top to bottom, each step returning the y where the next one begins. The click
 * handler tests the hitboxes left by the latest draw pass, so a hitbox control can only be clicked
 * after it has been drawn. Music, the high stakes entry track and the tournament WATCH heartbeat
 * start in m_7856_, are kept up while drawing and are torn down in m_7379_.
 */
package com.evtano.client.gui;

import com.mojang.blaze3d.systems.RenderSystem;
import com.evtano.ModSounds;
import com.evtano.EvtaNo;
import com.evtano.client.BlackjackAmbience;
import com.evtano.client.ClientShopState;
import com.evtano.client.PokerSounds;
import com.evtano.client.ShopMusic;
import com.evtano.client.TurnierMusik;
import com.evtano.economy.PokerManager;
import com.evtano.network.ShopNetwork;
import com.evtano.network.packet.ClientboundPokerStatePacket;
import com.evtano.network.packet.ClientboundTournamentPacket;
import com.evtano.network.packet.ServerboundPokerActionPacket;
import com.evtano.poker.PokerTable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

/**
 * The poker table screen: felt, seats, pot and action bar. The server owns the game;
 * this class draws the state it is sent and sends back the player's decisions.
 */
public final class PokerScreen extends Screen {

    /** Which table this screen shows. */
    private final PokerManager.Stakes stakes;

    /** Which stakes this room plays at. */
    public PokerManager.Stakes stakes() { return stakes; }

    /**
     * Reference size of the whole panel in layout units; scale() shrinks it to fit the window, and
     * every drawn length is a design value times that scale s.
     */
    private static final float DESIGN_W = 900;
    private static final float DESIGN_H = 600;
    /**
     * Height of the table band in design units; renderTable multiplies it by s and returns the y
     * just below it, where the lobby row starts.
     */
    private static final float TABLE_H = 366;
    private static final int MC_NAME_GREY = 0xFFAAAAAA;
    /**
     * Design pixels by which the exit footer is raised; exitFooterY applies it, and the exit
     * button, leave button, status plaques and click tests all go through exitFooterY so they stay
     * on one line.
     */
    private static final float EXIT_LIFT = 12f;
    /**
     * Share of the table width taken by the pot plaque and also by the result plaque; both are
     * centred on the same pot point, so the result plaque covers the pot.
     */
    private static final float POT_BOX_W = 0.17f;
    /**
     * Volume handed to ShopMusic.playRandom in m_7856_, in each draw pass and in m_7379_.
     */
    private static final float CASINO_MUSIC_VOLUME = 0.55f;

    /** Seconds between two WATCH packets at the tournament table. */
    private static final float LEBENSZEICHEN_TAKT = 1f;
    /**
     * screenTime at which the next WATCH packet is due; m_7856_ sets it one interval ahead after
     * its own WATCH, and each draw pass that reaches it sends another and pushes it on by
     * LEBENSZEICHEN_TAKT.
     */
    private float naechstesLebenszeichen;

    /** Seconds one card takes to slide from the shoe to its seat. */
    private static final float DEAL_FLIGHT = 0.30f;
    /** Seconds between the first card leaving the shoe and the next one leaving. */
    private static final float DEAL_STAGGER = 0.07f;

    /**
     * Screen that m_7379_ switches back to when this one closes.
     */
    private final Screen parent;
    /**
     * Latest table state, first the cached one loaded in m_7856_, then each packet from onState;
     * it is null before that, and the drawing steps check for null before reading it.
     */
    private ClientboundPokerStatePacket state;

    /** Seconds since the screen opened, the clock the table animates on. */
    private float screenTime;
    /** Real wall-clock time of the previous frame. */
    private long lastFrameNanos;
    /** The frame's delta time. */
    private float lastDelta;
    /** Fixed seed for the falling decor while the screen stays open. */
    private final long decorSeed = System.nanoTime();
    /** Where the slider sits, 0 is the minimum raise, 1 is all in. */
    private float raiseFraction = 0.5f;
    /**
     * True from a press on the slider hitbox until the next mouse release; while set, mouse drags
     * move raiseFraction.
     */
    private boolean draggingSlider;
    /**
     * Clickable areas of the current draw pass, cleared at the start of m_88315_ and filled in
     * draw order: seats, then lobby buttons, then action buttons and slider. The click handler
     * tests them in that order and the first hit wins.
     */
    private final List<Hitbox> hitboxes = new ArrayList<>();
    /**
     * Translated server notice or send failure text; renderMessage shows it instead of the status
     * line until a hitbox click clears it or a new notice replaces it.
     */
    private String message = "";

    /** Where the table band is this frame. */
    private float tableX, tableY, tableW, tableH;

    /** Seconds at which each card flight started, keyed "s<seat>-<card>" or "b<idx>". */
    private final Map<String, Float> dealtAt = new HashMap<>();

    /** Board cards whose deal sound has played, so each clicks exactly once. */
    private final Set<String> cardSoundPlayed = new HashSet<>();
    /**
     * Board size of the previous packet; new board cards are staggered relative to it, so a flop
     * from 0 to 3 cards leaves the shoe at +0, +0.07 and +0.14 seconds, while a turn card from 3
     * to 4 leaves at once.
     */
    private int lastBoardSize;
    /**
     * running flag of the previous packet; onState reads a false-to-true change as a new hand and
     * a true-to-false change as the settle that sets the viewer's result text.
     */
    private boolean lastRunning;
    /** What the hand was worth to you, drawn over the pot while it settles. */
    private String resultText = "";
    /**
     * Colour of resultText, chosen in onState for a split pot, a win or a loss.
     */
    private int resultColour;
    /**
     * screenTime when the result text was set; starting one full RESULT_LIFE in the past means the
     * age is already 4.5 at screenTime 0, so resultAlpha returns 0 until a real result arrives.
     */
    private float resultAt = -RESULT_LIFE;

    /** The hovered control's line, drawn as a tooltip at the end of the frame. */
    private String pendingTip = "";

    /**
     * Set by the first m_7379_ call so later calls return at once, and checked in m_88315_ so the
     * automatic close at the tournament table calls m_7379_ only once.
     */
    private boolean closing;

    /**
     * Whether the TurnierTafel.tafel panel is drawn below its button; the click handler flips it
     * when TurnierTafel.trifftKnopf reports a hit.
     */
    private boolean fahrplanOffen;

    /** Seconds the result plaque lives in total. */
    private static final float RESULT_LIFE = 4.5f;
    /** Fraction of the result's life it stays at full brightness before fading. */
    private static final float RESULT_HOLD = 0.67f;

    /** The line each bot seat is currently saying, null when silent. */
    private final String[] bubbleText = new String[PokerTable.SEATS];

    /** What each seat last did, shown on its panel until the next action lands. */
    private final String[] seatActText = new String[PokerTable.SEATS];
    /**
     * Colour for each seat's seatActText entry, indexed by seat like the text and always written
     * together with it.
     */
    private final int[] seatActColour = new int[PokerTable.SEATS];

    /**
     * Static, so an out-of-range action ordinal is logged once while the class stays loaded, not
     * once per opened screen.
     */
    private static boolean badOrdinalReported;

    /** Consecutive hand wins per seat. */
    private final int[] winStreak = new int[PokerTable.SEATS];
    /** Wins in a row that trigger the cheating sound. */
    private static final int CHEAT_STREAK = 3;

    /**
     * Set the first time m_7856_ runs on HIGH stakes, so the entry track starts once per screen
     * instance even if m_7856_ runs again on the same instance.
     */
    private boolean entryPlayed;
    /**
     * The entry track instance, held so stopEntrySound can stop it; null before it starts and
     * after stopEntrySound.
     */
    private SimpleSoundInstance entrySound;
    /** Length of the high stakes entry track; casino music waits this long. */
    private static final float ENTRY_SECONDS = 117.6f;
    /**
     * screenTime until which the draw pass does not start casino music; -1 means no hold. With the
     * entry track started at screenTime 0, the hold ends at 117.6 seconds.
     */
    private float musicHeldUntil = -1f;

    @Override public boolean m_7043_() { return false; }

    /**
     * Clickable rectangle recorded while drawing: action selects the case in the click handler,
     * and seat carries the seat index for sit and delbot, -1 for all other actions.
     */
    private record Hitbox(String action, int seat, float x, float y, float w, float h) {
        boolean contains(double mx, double my) {
            // Half-open test: left and top edges are inside, right and bottom edges are not, so
            // two buttons that touch never both claim one point.
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }
    }

    public PokerScreen(Screen parent) {
        // Opens the LOW stakes table.
        this(parent, PokerManager.Stakes.LOW);
    }

    public PokerScreen(Screen parent, PokerManager.Stakes stakes) {
        super(Component.m_237115_("gui.evtano.poker.title"));
        // The constructor only stores stakes and parent; game state, music and server requests
        // start in m_7856_.
        this.stakes = stakes;
        this.parent = parent;
    }

    private void stopEntrySound() {
        // Can be called repeatedly: the finally block nulls the field even when stopping throws,
        // so a second call returns at once.
        if (entrySound == null) return;
        // A failure while stopping is logged and swallowed, so m_7379_ and m_7856_ carry on past
        // this call.
        try {
            Minecraft mc = Minecraft.m_91087_();
            if (mc != null) mc.m_91106_().m_120399_(entrySound);
        } catch (Exception failure) {
            EvtaNo.LOGGER.error("VegasCraft: could not stop the high stakes entry track - carrying on so the screen still closes cleanly.",
                    failure);
        } finally {
            entrySound = null;
        }
    }

    /**
     * Sets up sound, music and data: the tournament table swaps shop music for TurnierMusik, other
     * tables start casino music unless the high stakes entry track is still to play, then the
     * cached state is shown and the server is asked for fresh data.
     */
    @Override
    protected void m_7856_() {
        FallingDecor.vergiss();
        boolean turnier = stakes == PokerManager.Stakes.TOURNAMENT;
        boolean high = stakes == PokerManager.Stakes.HIGH;
        // Tells PokerSounds whether this is the tournament table; m_7379_ sets it back to false.
        PokerSounds.setzeTurniertisch(turnier);
        if (turnier) {
            ShopMusic.stopImmediately();
            TurnierMusik.an();
        } else if (!(high && !entryPlayed) && stakes != PokerManager.Stakes.TOURNAMENT) {
            ShopMusic.playRandom(
                    ShopScreen.casinoMusicPool(), CASINO_MUSIC_VOLUME, true);
        }
        // The high stakes entry track plays once and holds back the casino music meanwhile.
        if (high && !entryPlayed) {
            entryPlayed = true;
            // Drops any earlier entry track before the field is overwritten, so no playing
            // instance is left without a reference.
            stopEntrySound();
            // Volume 0.256 and pitch 1 in the RECORDS category, not looping, with Attenuation.NONE
            // so the listener's distance does not lower it.
            entrySound = new SimpleSoundInstance(
                    ModSounds.HIGH_STAKES_ENTRY.get().m_11660_(), SoundSource.RECORDS,
                    0.256f, 1f, SoundInstance.m_235150_(), false, 0,
                    SoundInstance.Attenuation.NONE, 0, 0, 0, true);
            Minecraft.m_91087_().m_91106_().m_120367_(entrySound);
            // Stops shop music at once; the hold set next keeps the draw pass from starting it
            // again while the entry track plays.
            ShopMusic.stopImmediately();
            // screenTime is still 0 on a fresh screen, so the hold normally ends 117.6 seconds
            // after opening.
            musicHeldUntil = screenTime + ENTRY_SECONDS;
        }
        // Shows the state ClientShopState holds for these stakes at once, instead of an empty felt
        // until the server answers.
        state = ClientShopState.pokerState(stakes);
        // REFRESH asks the server for the current state, whose answer is expected through onState.
        send(ServerboundPokerActionPacket.Action.REFRESH, 0, 0);
        if (stakes == PokerManager.Stakes.TOURNAMENT) {
            // WATCH is sent here once, repeated by the draw pass every LEBENSZEICHEN_TAKT seconds,
            // and m_7379_ sends UNWATCH.
            send(ServerboundPokerActionPacket.Action.WATCH, 0, 0);
            naechstesLebenszeichen = screenTime + LEBENSZEICHEN_TAKT;
        }
    }

    /** Fresh data from the server. */
    public void onState(ClientboundPokerStatePacket packet) {
        // Applies one packet; soundsFor must run first because it diffs the packet against the old
        // state, and every step below reads lastRunning or lastBoardSize before they are
        // overwritten at the end.
        soundsFor(packet);
        // Flight start times are set once per card, so a later packet cannot restart a flight.
        boolean newHand = packet.running() && !lastRunning;
        // A new hand wipes flight times, played board sounds, the board counter and every seat's
        // action label, so cards fly in again and last hand's labels disappear.
        if (newHand) { dealtAt.clear(); cardSoundPlayed.clear(); lastBoardSize = 0; Arrays.fill(seatActText, null); }
        // Hole cards that are dealt (not -2).
        int order = 0;
        for (int s = 0; s < packet.seats().size(); s++) {
            ClientboundPokerStatePacket.SeatView view = packet.seats().get(s);
            // Empty seats deal nothing and do not advance order.
            if (!view.present()) continue;
            for (int slot = 0; slot < 2; slot++) {
                if ((slot == 0 ? view.cardA() : view.cardB()) != -2) {
                    // putIfAbsent keeps the first start time, so later packets in the same hand
                    // leave flying cards on their path.
                    dealtAt.putIfAbsent("s" + s + "-" + slot, screenTime + order * DEAL_STAGGER);
                    order++;
                }
            }
        }
        // New board cards, each flies one after the other.
        for (int i = 0; i < packet.board().size(); i++) {
            // Offsets count from the previous board size: going from 3 to 4 cards gives card 3 a
            // delay of 0, while cards already known get a negative offset that putIfAbsent
            // ignores.
            dealtAt.putIfAbsent("b" + i, screenTime + (i - lastBoardSize) * DEAL_STAGGER);
        }
        lastBoardSize = packet.board().size();
        // What the hand was worth to the viewer, once it settles.
        if (lastRunning && !packet.running() && packet.viewerSeat() >= 0) {
            ClientboundPokerStatePacket.SeatView me = packet.seats().get(packet.viewerSeat());
            long delta = me.lastResult();
            // Counts winning seats, since a positive delta with more than one winner is reported
            // as a split pot.
            int winners = 0;
            for (ClientboundPokerStatePacket.SeatView sv : packet.seats()) if (sv.present() && sv.winner()) winners++;
            String key = "gui.evtano.poker.";
            if (delta > 0 && winners > 1) {
                resultAt = screenTime;
                // %,d with Locale.ROOT groups thousands with commas on every client, so 12500
                // prints as 12,500.
                resultText = Component.m_237110_(key + "split_pot",
                        java.lang.String.format(java.util.Locale.ROOT, "%,d", delta)).getString();
                resultColour = 0xFFF0CD82;
            } else if (delta > 0) {
                resultAt = screenTime;
                resultText = Component.m_237110_(key + "you_win",
                        java.lang.String.format(java.util.Locale.ROOT, "%,d", delta)).getString();
                resultColour = 0xFF6FBF7F;
            } else if (delta < 0) {
                resultAt = screenTime;
                // A loss is printed as a positive amount: delta -3000 shows 3,000.
                resultText = Component.m_237110_(key + "you_lost",
                        java.lang.String.format(java.util.Locale.ROOT, "%,d", -delta)).getString();
                resultColour = 0xFFC0625C;
            } else {
                // A zero delta clears the text and leaves resultAt unchanged.
                resultText = "";
            }
        }
        // A server notice is translated on the client.
        if (packet.notice() != 0) {
            // notice is an ordinal into PokerManager.Notice, and 0 means no notice. The key is the
            // constant's name in lower case, for example "gui.evtano.poker.notice.<name>".
            String key = "gui.evtano.poker.notice."
                    + PokerManager.Notice.values()[packet.notice()].name().toLowerCase(java.util.Locale.ROOT);

            // The amount is grouped the same way; message stays set across later packets until a
            // click clears it or another notice arrives.
            message = Component.m_237110_(key,
                    java.lang.String.format(java.util.Locale.ROOT, "%,d", packet.noticeAmount())).getString();
        }
        // Once a hand runs, leftover result text is cleared, so renderResult hides and the status
        // plaque falls back to the last hand.
        if (packet.running()) resultText = "";
        // Updated only after both settle checks above have compared against the old value.
        lastRunning = packet.running();
        state = packet;
    }

    /** The table sounds, action labels and bubbles that belong to a state change. */
    private void soundsFor(ClientboundPokerStatePacket next) {
        // Compares the incoming packet seat by seat and by actionSeq with the stored state; with
        // no stored state, as for the first packet, there is nothing to compare and it returns.
        if (state == null) return;
        // Walks only indices present in both seat lists, so a shorter list is never read past its
        // end.
        for (int i = 0; i < next.seats().size() && i < state.seats().size(); i++) {
            ClientboundPokerStatePacket.SeatView now = next.seats().get(i), was = state.seats().get(i);
            if (now.present() && !was.present()) PokerSounds.newPlayer();
            if (!now.present() && was.present()) PokerSounds.playerLeft();
            // A different occupant starts a fresh streak.
            if (now.present() != was.present() || !now.name().equals(was.name())) winStreak[i] = 0;
        }
        // A different actionSeq marks a new action; an unchanged one means the packet carries
        // nothing new, so no sound or label replays.
        if (next.actionSeq() != state.actionSeq()) {
            PokerTable.Act act = PokerTable.Act.values()[next.actionKind()];
            int who = next.actionSeat();
            // A seat outside 0..SEATS-1, such as -1, still triggers the sounds but gets no label.
            if (who >= 0 && who < PokerTable.SEATS) {
                seatActText[who] = actLabel(next.actionKind());
                seatActColour[who] = actionColour(act);
            }
            if (act == PokerTable.Act.ALL_IN) PokerSounds.allIn();
            if (act == PokerTable.Act.CHECK) PokerSounds.check();
            if (act == PokerTable.Act.RAISE || act == PokerTable.Act.BET) PokerSounds.raise();
            final int actionSeat = next.actionSeat();
            // Only the betting moves map to a bubble moment; any other Act gives null, which
            // maybeSay ignores.
            SpeechBubble.Moment momentAfter = switch (act) {
                case FOLD          -> SpeechBubble.Moment.FOLD;
                case CALL, CHECK   -> SpeechBubble.Moment.CALL;
                case BET, RAISE    -> SpeechBubble.Moment.RAISE;
                case ALL_IN        -> SpeechBubble.Moment.ALL_IN;
                default            -> null;
            };

            maybeSay(next, actionSeat, momentAfter);
        }

        // The result, once when the hand settles.
        if (!next.running() && state.running()) {
            int viewer = next.viewerSeat();
            boolean heroWon = false;
            for (int i = 0; i < next.seats().size(); i++) {
                ClientboundPokerStatePacket.SeatView sv = next.seats().get(i);
                if (!sv.present()) continue;
                // Winners extend their streak and every other present seat resets to 0; absent
                // seats keep their value here.
                if (sv.winner()) { winStreak[i]++; if (i == viewer) heroWon = true; }
                else winStreak[i] = 0;
            }
            boolean othersWon = false;
            for (int i = 0; i < next.seats().size(); i++) if (next.seats().get(i).present() && next.seats().get(i).winner() && i != viewer) othersWon = true;
            // The losing sound needs the viewer seated with a negative result; the others-won
            // sound plays only when the viewer was not among the winners.
            if (viewer >= 0 && next.seats().get(viewer).present() && next.seats().get(viewer).lastResult() < 0) PokerSounds.lose(screenTime);
            if (othersWon && !heroWon) PokerSounds.winAfter(screenTime);
            // The winner's panel shows the WIN label.
            for (int i = 0; i < next.seats().size() && i < PokerTable.SEATS; i++) {
                ClientboundPokerStatePacket.SeatView wv = next.seats().get(i);
                if (wv.present() && wv.lastAct() == PokerTable.Act.WIN.ordinal()) {
                    seatActText[i] = actLabel(PokerTable.Act.WIN.ordinal());
                    seatActColour[i] = actionColour(PokerTable.Act.WIN);
                }
            }

            for (int i = 0; i < next.seats().size(); i++) {
                ClientboundPokerStatePacket.SeatView sv = next.seats().get(i);
                if (!sv.present()) continue;
                // Threshold of 20 big blinds: with a 1,000 big blind, a winner of 25,000 gets a
                // BIG_WIN line, a loser of -20,000 a BAD_BEAT line and a loser of -5,000 a LOSE
                // line; a winner is checked first whatever its amount.
                long big = next.bigBlind() * 20L;
                if (sv.winner()) maybeSay(next, i, sv.lastResult() >= big ? SpeechBubble.Moment.BIG_WIN : SpeechBubble.Moment.WIN);
                else if (sv.lastResult() < 0) maybeSay(next, i, sv.lastResult() <= -big ? SpeechBubble.Moment.BAD_BEAT : SpeechBubble.Moment.LOSE);
            }

            // Only the first seat at CHEAT_STREAK or more plays the sound and resets; the break
            // limits it to one cheating sound per settle, so another long streak waits for a later
            // hand.
            for (int i = 0; i < winStreak.length; i++) {
                if (winStreak[i] >= CHEAT_STREAK) { PokerSounds.cheating(); winStreak[i] = 0; break; }
            }
        }
    }

    /** Rolls whether a bot speaks, and which line. */
    private final Random bubbleRandom = new Random();

    /** Lets a bot seat say a line for this moment, with a fixed chance. */
    private void maybeSay(ClientboundPokerStatePacket packet, int seat, SpeechBubble.Moment moment) {
        // Bounds and presence checks come first, so a stray seat index or an empty seat never
        // reaches the list lookup or the bubble arrays.
        if (moment == null || seat < 0 || seat >= PokerTable.SEATS) return;
        if (seat >= packet.seats().size()) return;
        ClientboundPokerStatePacket.SeatView view = packet.seats().get(seat);
        if (!view.present() || !view.bot()) return; // only bots talk
        // nextFloat lies in 0..1, so about 34 in 100 calls go on; a bot that speaks again replaces
        // its current line and restarts bubbleAt.
        if (bubbleRandom.nextFloat() >= BUBBLE_CHANCE) return;
        bubbleText[seat] = SpeechBubble.line(moment, bubbleRandom.nextInt(1000));
        bubbleAt[seat] = screenTime;
    }

    // --- positions --------------------------------------------------------------

    /** Progress in 0..1 of a card flight for this key, 1 once settled. */
    private float dealProgress(String key) {
        // A key with no start time counts as landed, so its card is drawn in place.
        Float start = dealtAt.get(key);
        if (start == null) return 1f;
        // Example: start 2.00 and screenTime 2.15 give t 0.5; a start still in the future gives a
        // negative t, clamped to 0, so the card waits at the deck.
        float t = (screenTime - start) / DEAL_FLIGHT;
        return Math.max(0f, Math.min(1f, t));
    }

    /** True while a hole card is still in the air. */
    private boolean dealing() {
        // Looks only at hole card keys, which start with s; board flights do not count, so the
        // dealing loop sound follows hole cards alone.
        for (Map.Entry<String, Float> e : dealtAt.entrySet()) {
            if (e.getKey().startsWith("s") && dealProgress(e.getKey()) < 1f) return true;
        }
        return false;
    }

    /** Cubic ease-out. */
    private static float ease(float t) {
        // Fast start, soft landing: ease(0.5) is 1 - 0.125 = 0.875, so a card covers most of its
        // path in the first half of its flight.
        float u = 1f - t;
        return 1f - u * u * u;
    }

    // --- actions ----------------------------------------------------------------

    private void send(ServerboundPokerActionPacket.Action action, int seat, long amount) {
        // The tournament table manages seats itself.
        if (!stakes.fest()) switch (action) {
            // For stakes whose fest() is false, these seat-managing actions return here without
            // sending a packet; every other action goes out.
            case SIT, LEAVE, ADD_BOT, REMOVE_BOT, DEAL -> { return; }
            default -> {}
        }
        // A send that throws is logged and shown as the no_answer message instead of escaping to
        // the caller.
        try {
            ShopNetwork.CHANNEL.sendToServer(
                    new ServerboundPokerActionPacket(action, stakes, seat, amount));
        } catch (RuntimeException failure) {
            EvtaNo.LOGGER.error("VegasCraft: could not send the poker action {}",
                    action, failure);
            message = Component.m_237115_("gui.evtano.poker.no_answer").getString();
        }
    }

    // --- layout -----------------------------------------------------------------

    private float scale() {
        // Uniform scale, capped at 1, that fits the panel with 24 px of horizontal and 16 px of
        // vertical margin. Example: a 624 by 416 window gives min(600/900, 400/600), about 0.667;
        // any window of at least 924 by 616 gives 1.
        return Math.min(Math.min(f_96543_ - 24, DESIGN_W) / DESIGN_W,
                Math.min(f_96544_ - 16, DESIGN_H) / DESIGN_H);
    }

    // --- render -----------------------------------------------------------------

    private void renderBubbles(GuiGraphics graphics, float tx, float ty, float tw, float th, float s) {
        // px and py are the panel origin, computed the same way as in m_88315_, and are passed
        // with the panel size to SpeechBubble.render.
        float px = (f_96543_ - DESIGN_W * s) / 2f;
        float py = (f_96544_ - DESIGN_H * s) / 2f;
        for (int i = 0; i < PokerTable.SEATS; i++) {
            if (bubbleText[i] == null) continue;
            PokerFelt.SeatBox box = PokerFelt.box(i, tx, ty, tw, th);
            boolean alive = SpeechBubble.render(graphics, bubbleText[i],
                    SpeechBubble.cornerFor(i, state == null ? -1 : state.viewerSeat()),
                    box.frameX(), box.frameY(), box.frameW(), box.frameH(),
                    px, py, DESIGN_W * s, DESIGN_H * s, s, screenTime - bubbleAt[i], BUBBLE_LIFE);
            // A false return clears the line, so the seat shows no bubble until maybeSay sets a
            // new one.
            if (!alive) bubbleText[i] = null;
        }
    }

    /**
     * Leave button art, drawn from a 256 by 94 texture region.
     */
    private static final ResourceLocation LEAVE_BILD =
            new ResourceLocation("evtano", "textures/gui/poker/leave.png");
    /** Breite zu Hoehe des Leave-Knopfs (256x94). */
    private static final float LEAVE_VERHAELTNIS = 256f / 94f;
    /** Turnierjetons werden etwas groesser gezeichnet als die Shop-Muenze. */
    private static final float CHIP_TURNIER = 1.34f;
    /** Obergrenze fuer die Namensskala. */
    private static final float NAME_MAX_SCALE = 1.2f;
    /** Sitz-Texte leicht kleiner, damit sie im Rahmen bleiben. */
    private static final float SEAT_TEXT_SHRINK = 0.85f;
    private static final float DESCENDER = 1.0f;
    private static final float FRAME_DX = 0f;
    private static final float FRAME_DY = 1f;
    /** Innenabstand der Aktionsplakette, in skalierten Pixeln. */
    private static final float ACTION_PAD_X = 4f;
    private static final float ACTION_PAD_Y = 2f;
    /** Skala fuer das Aktionslabel. */
    private static final float ACTION_TEXT_SCALE = 0.62f;
    private static final float LABEL_TEXT_NUDGE = 0.5f;
    private static final int TURNIER_TIEF = 0xFF14213D;
    private static final int VIP_SILBER = 0xFFC4C4C6;

    private static final int VIP_BLAU = 0xFF4FC3F7;
    private static final int VIP_TIEF = 0xFF0B2A3D;
    private static final int VIP_MITTE = 0xFF14456B;
    private static final int TURNIER_SILBER = 0xFFC4C4C6;

    /** Leave-Knopf links neben dem Exit-Knopf: x, y, Breite, Hoehe. */
    private float[] leaveKasten(float px, float py, float pw, float ph,
                                float exitH, float s) {
        // Width follows the art's aspect ratio from the exit height, so exitH 20 gives about 54.5.
        // renderLeaveKnopf, renderLeaveHinweis and the click handler all call this, so the drawn,
        // hinted and clicked areas match.
        float breite = exitH * LEAVE_VERHAELTNIS;
        float exitX = ExitButton.centredX(px, pw, exitH);
        float y = exitFooterY(py, ph, s);
        // The box sits 8 scaled px left of the exit button, on the same footer line.
        return new float[]{exitX - breite - 8f * s, y, breite, exitH};
    }

    private void renderLeaveKnopf(GuiGraphics graphics, float px, float py, float pw, float ph,
                                   float exitH, int mouseX, int mouseY, float s) {
        float[] k = leaveKasten(px, py, pw, ph, exitH, s);
        boolean hover = mouseX >= k[0] && mouseX < k[0] + k[2]
                && mouseY >= k[1] && mouseY < k[1] + k[3];
        // Blending must be on for the reduced alpha to show.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // 88 percent opacity at rest, full when hovered; the shader colour is set back to white
        // afterwards so later draws are not tinted.
        RenderSystem.setShaderColor(1f, 1f, 1f, hover ? 1f : 0.88f);
        graphics.m_280411_(LEAVE_BILD, Math.round(k[0]), Math.round(k[1]), Math.round(k[2]), Math.round(k[3]),
                0, 0, 256, 94, 256, 94);
        graphics.m_280262_();
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
    }

    private void renderLeaveHinweis(GuiGraphics graphics, float px, float py, float pw, float ph,
                                     float exitH, int mouseX, int mouseY, float s) {
        float[] k = leaveKasten(px, py, pw, ph, exitH, s);
        // Shown only while the mouse is on the leave button, the tournament runs and the viewer
        // takes part.
        if (mouseX < k[0] || mouseX >= k[0] + k[2] || mouseY < k[1] || mouseY >= k[1] + k[3]) return;
        ClientboundTournamentPacket t = ClientShopState.turnier();
        if (t == null || !t.laeuft() || !t.dabei()) return;
        int offen = t.rebuysOffen();
        // rebuysOffen of 0 or less means leaving ends the run; 1 gets the singular text, and 3
        // reads "rebuy 3 more times".
        String zeile = offen <= 0 ? "If you leave now, you're out."
                : offen == 1 ? "If you leave now, you can still rebuy once."
                : "If you leave now, you can still rebuy " + offen + " more times.";
        // Text scale never drops below 0.5, however small s gets.
        float skala = Math.max(0.5f, ACTION_TEXT_SCALE * s);
        float breite = Nameplate.widthAt(zeile, skala);
        float hoehe = Nameplate.heightAt(skala);
        float rand = 7f * s;
        float kw = breite + rand * 2f;
        float kh = hoehe + rand * 2f;
        // Centred over the button, then clamped to stay 4 scaled px inside the panel's left and
        // right edges.
        float kx = Math.min(px + pw - kw - 4f * s, Math.max(px + 4f * s, k[0] + (k[2] - kw) / 2f));
        // Placed 6 scaled px above the button.
        float ky = k[1] - kh - 6f * s;
        UiRender.roundedRect(graphics, kx, ky, kw, kh, 4f * s, Theme.withAlpha(0xFF07180F, 0.95f));
        UiRender.roundedRectOutline(graphics, kx, ky, kw, kh, 4f * s, 1f, Theme.withAlpha(0xFFB98A3F, 0.95f));
        Nameplate.draw(graphics, zeile, kx + kw / 2f, ky + rand, skala,
                offen > 0 ? 0xFFE6E2D4 : 0xFFE8A9A4);
    }

    private float exitFooterY(float py, float ph, float s) {
        // Shared footer line for the exit button, the leave button and the status plaques, lifted
        // by EXIT_LIFT.
        return ExitButton.footerY(py, ph, s) - EXIT_LIFT * s;
    }

    /** Merkt einen Hinweis vor, wenn der Mauszeiger auf der Flaeche liegt. */
    private void tip(int mouseX, int mouseY, float x, float y, float w, float h, String key) {
        // Passes an empty argument array, so the key is translated without arguments.
        tip(mouseX, mouseY, x, y, w, h, key, new Object[0]);
    }

    private void tip(int mouseX, int mouseY, float x, float y, float w, float h,
                     String key, Object... args) {
        // Only the area under the mouse writes pendingTip; later calls overwrite earlier ones, so
        // the last hovered control drawn in the pass supplies the tooltip.
        if (mouseX < x || mouseX >= x + w || mouseY < y || mouseY >= y + h) return;
        // The key is always prefixed with gui.evtano.poker., so callers pass only the tail such as
        // tip.pot.
        pendingTip = Component.m_237110_("gui.evtano.poker." + key, args).getString();
    }

    /** Mauspunkt dieses Frames, fuer Hinweise aus Routinen ohne Mauskoordinaten. */
    private int frameMouseX, frameMouseY;

    private void tipAt(float x, float y, float w, float h, String key) {
        // For drawing code without mouse arguments; uses the coordinates stored at the start of
        // m_88315_.
        tip(frameMouseX, frameMouseY, x, y, w, h, key);
    }

    /** Zeichnet den vorgemerkten Hinweis neben dem Mauszeiger. */
    private void renderTip(GuiGraphics graphics, int mouseX, int mouseY, float s) {
        // pendingTip was reset at the start of the pass, so nothing is drawn unless some control
        // was hovered this frame.
        if (pendingTip.isEmpty()) return;
        // Text scale is 0.62 times 1.4 times s with a floor of 0.55, so at s 1 it is 0.868.
        float scale = Math.max(0.55f, 0.62f * s * 1.4f);
        // Wrap width is 240 scaled px but never more than the window width less 24.
        float maxW = Math.min(240f * s, f_96543_ - 24f);
        List<String> lines = wrap(pendingTip, scale, maxW - 12f * s);
        float textW = 0f;
        for (String line : lines) textW = Math.max(textW, PrismaFrame.width(line, scale));
        float lineH = 9f * scale + 2f * s;
        float w = textW + 12f * s;
        float h = lines.size() * lineH + 6f * s;
        // Placed to the right of the cursor and pulled left when it would cross the right edge.
        float x = Math.min(mouseX + 10f * s, f_96543_ - w - 4f);
        // Prefers the space above the cursor, then clamps into the window with a 2 px margin.
        float y = Math.max(2f, Math.min(mouseY - h - 6f * s, f_96544_ - h - 2f));
        UiRender.roundedRect(graphics, x, y, w, h, 1f, Theme.withAlpha(0xFF250809, 0.96f));
        UiRender.roundedRectOutline(graphics, x, y, w, h, 1f, 1f, Theme.withAlpha(0xFFA33A36, 0.95f));
        for (int i = 0; i < lines.size(); i++)
            PrismaFrame.text(graphics, lines.get(i), x + 6f * s, y + 3f * s + i * lineH, scale, 0xFFE6E2D4);
    }

    /** Bricht an Wortgrenzen um. */
    private static List<String> wrap(String text, float scale, float maxWidth) {
        // Greedy wrap on single spaces: words join while the measured line fits maxWidth, and a
        // word wider than maxWidth gets a line of its own without being split.
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : text.split(" ")) {
            // The first word of a line is taken even if it alone is too wide.
            if (line.length() == 0) { line.append(word); continue; }
            String candidate = line + " " + word;
            if (PrismaFrame.width(candidate, scale) <= maxWidth) {
                line.setLength(0);
                line.append(candidate);
            } else {
                lines.add(line.toString());
                line.setLength(0);
                line.append(word);
            }
        }
        if (line.length() > 0) lines.add(line.toString());
        // Reached for empty text, whose only word is empty and adds no line, so the caller still
        // gets one line.
        if (lines.isEmpty()) lines.add(text);
        return lines;
    }

    /**
     * Per frame: heartbeat, clock, per-frame resets, music hold and board card sounds come first;
     * then the panel is laid out inside a clip, followed by the automatic tournament close, the
     * TurnierTafel panel, leave and exit buttons, and last the tooltip and leave hint so they sit
     * on top.
     */
    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Compared before screenTime advances, so the heartbeat runs on the same clock as the
        // animations.
        if (stakes == PokerManager.Stakes.TOURNAMENT && screenTime >= naechstesLebenszeichen) {
            send(ServerboundPokerActionPacket.Action.WATCH, 0, 0);
            naechstesLebenszeichen = screenTime + LEBENSZEICHEN_TAKT;
        }
        float delta = frameDelta();
        lastDelta = delta;
        // screenTime grows only by the capped delta, so after a stall the animations jump by at
        // most 0.1 seconds.
        screenTime += delta;
        // Hitboxes and tooltip are rebuilt from scratch; the click handler sees the set from the
        // latest complete pass.
        hitboxes.clear();
        pendingTip = "";
        frameMouseX = mouseX;
        frameMouseY = mouseY;
        PrismaFrame.beginFrame();
        // Once the entry track's hold runs out it is cleared, and from then on every pass on
        // stakes other than TOURNAMENT calls playRandom.
        if (musicHeldUntil >= 0 && screenTime >= musicHeldUntil) musicHeldUntil = -1f;
        if (musicHeldUntil < 0 && stakes != PokerManager.Stakes.TOURNAMENT)
            ShopMusic.playRandom(
                    ShopScreen.casinoMusicPool(), CASINO_MUSIC_VOLUME, false);
        PokerSounds.tick(screenTime);
        if (state != null) {
            for (int i = 0; i < state.board().size(); i++) {
                String key = "b" + i;
                Float start = dealtAt.get(key);
                // Set.add is true only the first time, so each board card clicks once, when its
                // flight begins.
                if (start != null && screenTime >= start && cardSoundPlayed.add(key)) PokerSounds.card();
            }
        }
        // Starts or stops the dealing loop every pass, following dealing().
        if (dealing()) PokerSounds.startDealing(); else PokerSounds.stopDealing();

        // The panel is DESIGN_W by DESIGN_H times s, centred in the window.
        float s = scale();
        float pw = DESIGN_W * s;
        float ph = DESIGN_H * s;
        float px = (f_96543_ - pw) / 2f;
        float py = (f_96544_ - ph) / 2f;

        UiRender.scrim(graphics, f_96543_, f_96544_, 0.85f);
        renderFrame(graphics, px, py, pw, ph, s);
        // Each section takes the y to start at and returns the y below it, so header, table, lobby
        // row, message line and action bar stack without fixed positions; renderStatus uses the
        // footer line instead.
        UiRender.clipped(graphics, px, py, pw, ph, () -> {
            float cursor = py + 8f * s;
            cursor = renderHeader(graphics, px, cursor, pw, s);
            cursor = renderTable(graphics, px, cursor, pw, s, mouseX, mouseY);
            cursor = renderLobby(graphics, px, cursor, pw, s, mouseX, mouseY);
            cursor = renderMessage(graphics, px, cursor, pw, s);
            renderActions(graphics, px, cursor, pw, s, mouseX, mouseY);
            renderStatus(graphics, px, py, pw, ph, s);
        });
        // Leaves the tournament table once the tournament is over or the player has no table.
        if (!stakes.fest()) {
            ClientboundTournamentPacket tn = ClientShopState.turnier();
            // When the tournament is over or the viewer has no table there, the screen closes
            // itself; closing keeps this to one m_7379_ call, and return skips the rest of the
            // pass.
            if (tn != null && (!tn.laeuft() || tn.meinTisch() < 0) && !closing) {
                m_7379_();
                return;
            }
        }
        if (!stakes.fest()) {
            // TurnierTafel button at the top left; while fahrplanOffen is set its panel is drawn
            // 18 scaled px lower, below the 14 px button and a 4 px gap.
            TurnierTafel.knopf(graphics, px + 8f * s, py + 8f * s, s, fahrplanOffen, mouseX, mouseY);
            if (fahrplanOffen)
                TurnierTafel.tafel(graphics, px + 8f * s, py + 8f * s + 14f * s + 4f * s, s);
        }
        float exitH = ExitButton.HEIGHT * s;
        // The leave button is drawn only at the TOURNAMENT table while turnier().dabei() is true,
        // the same test the click handler uses.
        if (stakes == PokerManager.Stakes.TOURNAMENT && ClientShopState.turnier() != null && ClientShopState.turnier().dabei()) renderLeaveKnopf(graphics, px, py, pw, ph, exitH, mouseX, mouseY, s);
        ExitButton.render(graphics, "poker", ExitButton.centredX(px, pw, exitH),
                exitFooterY(py, ph, s), exitH, mouseX, mouseY, lastDelta, 1f);
        // Drawn after the exit button so the tooltip covers it.
        renderTip(graphics, mouseX, mouseY, s);
        // Drawn after the tooltip, on top of everything else.
        if (stakes == PokerManager.Stakes.TOURNAMENT && ClientShopState.turnier() != null && ClientShopState.turnier().dabei()) renderLeaveHinweis(graphics, px, py, pw, ph, exitH, mouseX, mouseY, s);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    /** Shop-Muenze an festen Tischen, Turnierjeton am Turniertisch. */
    private void muenze(GuiGraphics graphics, float x, float y, float size, float alpha) {
        // Where fest() is false, the chip texture is drawn with the given alpha; blend and shader
        // colour are set for it and the colour is set back to white afterwards.
        if (stakes.fest()) { CoinIcon.draw(graphics, x, y, size, alpha); return; }
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderColor(1f, 1f, 1f, alpha);
        graphics.m_280411_(
                TurnierTafel.CHIP, Math.round(x), Math.round(y), Math.round(size), Math.round(size), 0, 0, 256, 256, 256, 256);
        graphics.m_280262_();
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
    }

    /** Die Kartenrueckseite je Tisch. */
    private CardArt.Back rueckseite() {
        // TOURNAMENT and HIGH get their own card backs; every other stakes uses NORMAL.
        return stakes == PokerManager.Stakes.TOURNAMENT ? CardArt.Back.TURNIER
                : stakes == PokerManager.Stakes.HIGH ? CardArt.Back.VIP : CardArt.Back.NORMAL;
    }

    /** Groessenfaktor fuer Muenzen und Jetons. */
    private float chipFaktor() { return stakes.fest() ? 1f : CHIP_TURNIER; }

    /**
     * Paints the panel background in layers: solid base, backdrop, star field on HIGH, an upper
     * gradient over 45 percent of the height and a lower one over 55 percent, falling decor
     * clipped to the panel, then three nested outlines inset 0, 2 and 3 scaled px.
     */
    private void renderFrame(GuiGraphics graphics, float x, float y, float w, float h, float s) {
        UiRender.roundedRect(graphics, x, y, w, h, 0f, 0xFF07180F);
        PokerBackdrop.render(graphics, x, y, w, h, 1f, stakes);
        if (stakes == PokerManager.Stakes.HIGH) StarField.render(graphics, x, y, w, h, screenTime, 1f);
        // The high stakes room gets a thinner veil so the star field shows.
        float schleier = stakes == PokerManager.Stakes.HIGH ? 0.35f : 1f;
        UiRender.roundedRectGradient(graphics, x, y, w, h * 0.45f, 0f,
                Theme.withAlpha(0xFF0D2A1A, 0.20f * schleier),
                Theme.withAlpha(0xFF07180F, 0.35f * schleier));
        boolean high = stakes == PokerManager.Stakes.HIGH;
        boolean turnier = !stakes.fest();
        int floorGlow = turnier ? 0xFF24242A : high ? 0xFF052713 : 0xFF250809;
        // The lower gradient ends at the floor glow with alpha 0.55 on HIGH, 0.86 where fest() is
        // false and 0.98 otherwise.
        UiRender.roundedRectGradient(graphics, x, y + h * 0.45f, w, h * 0.55f, 0f,
                Theme.withAlpha(0xFF07180F, 0.35f * schleier),
                Theme.withAlpha(floorGlow, high ? 0.55f : turnier ? 0.86f : 0.98f));
        UiRender.clipped(graphics, x, y, w, h, () -> {
            // Both decor calls share decorSeed, so the pattern stays the same while the screen is
            // open.
            if (!stakes.fest()) FallingDecor.chipsBehindTable(graphics, x, y, w, h, screenTime, 0.28f, decorSeed);
            else FallingDecor.behindTable(graphics, x, y, w, h, screenTime, 0.28f, decorSeed, !high);
        });
        UiRender.roundedRectOutline(graphics, x, y, w, h, 0f, 2f * s, Theme.withAlpha(turnier ? TURNIER_TIEF : high ? VIP_TIEF : 0xFF5E1216, 1f));
        UiRender.roundedRectOutline(graphics, x + 2f * s, y + 2f * s, w - 4f * s, h - 4f * s, 0f, 1f * s, Theme.withAlpha(turnier ? TURNIER_SILBER : high ? VIP_SILBER : 0xFF6E4C1E, 0.9f));
        UiRender.roundedRectOutline(graphics, x + 3f * s, y + 3f * s, w - 6f * s, h - 6f * s, 0f, 3f * s, Theme.withAlpha(turnier ? 0xFF202F4C : high ? VIP_MITTE : 0xFF143A25, 1f));
    }

    /**
     * Stacks brand, title, blinds subtitle and ornament rule from y and returns the y below them;
     * the title key is high for HIGH and low for every other stakes, passed through
     * TurnierTafel.kopfzeile with the flag for fest() being false.
     */
    private float renderHeader(GuiGraphics graphics, float x, float y, float w, float s) {
        float brandScale = Math.max(0.55f, 0.7f * s * 1.5f);
        CasinoBrand.render(graphics, x + (w / 2f), y, brandScale, 0xFFB98A3F, screenTime, 1f);
        float cursor = y + CasinoBrand.heightAt(brandScale) + 8f * s;
        String title = TurnierTafel.kopfzeile(!stakes.fest(), Component.m_237115_(
                        "gui.evtano.poker.table." + (stakes == PokerManager.Stakes.HIGH ? "high" : "low"))
                .getString()).toUpperCase(Locale.ROOT);
        float titleScale = Math.max(0.9f, 2.2f * s);
        float cx = x + w / 2f;
        int[] ramp = {0xFFE6E2D4, 0xFFD8B5A6, 0xFFA33A36, 0xFF250809};
        // Drawn deep to shallow, offset of 1.2s per step.
        for (int i = ramp.length - 1; i >= 0; i--)
            PrismaFrame.centered(graphics, title, cx, cursor + i * 1.2f * s, titleScale, ramp[i]);
        // The shimmer is drawn last, over the front title layer.
        PrismaFrame.shimmer(graphics, title, cx, cursor, titleScale, screenTime);
        // Advances by the 9 px glyph height times the title scale plus a 6 px gap.
        cursor += 9f * titleScale + 6f * s;

        // Subline with the blinds.
        long sb = state != null ? state.smallBlind() : 500;

        // 500 and 1,000 are shown until the first state arrives.
        long bb = state != null ? state.bigBlind() : 1000;
        String sub = Component.m_237110_("gui.evtano.poker.subtitle",
                java.lang.String.format(Locale.ROOT, "%,d", sb),
                java.lang.String.format(Locale.ROOT, "%,d", bb)).getString();

        float subScale = Math.max(0.55f, 0.75f * s * 1.4f);
        PrismaFrame.centered(graphics, sub, cx, cursor, subScale, Theme.withAlpha(0xFF9AA79C, 0.85f));
        cursor += 9f * subScale + 6f * s;

        // Thin ornament rule.
        float ruleW = 230f * s;
        int segments = 24;
        for (int i = 0; i < segments; i++) {
            // t runs from 0 to 1 across 24 segments and edge peaks in the middle; with an even
            // count no segment lands on 0.5, so segments 11 and 12 share the top edge value of
            // about 0.96.
            float t = (float) i / (segments - 1);
            float edge = 1f - Math.abs(t - 0.5f) * 2f;  // brightest in the middle
            // Each segment is one pixel wider than its step, so neighbours overlap.
            UiRender.roundedRect(graphics, cx - ruleW / 2f + t * ruleW, cursor, ruleW / segments + 1f, 1f, 0f,
                    Theme.withAlpha(0xFFB98A3F, 0.65f * edge));
        }
        return cursor + 6f * s;
    }

    /**
     * Centres the felt at TABLE_W_SHARE of the panel width, stores its rectangle in tableX to
     * tableH, then draws board, pot, seats, bubbles and result in that order, each on top of the
     * one before; the result plaque therefore covers the pot plaque.
     */
    private float renderTable(GuiGraphics graphics, float x, float y, float w, float s,
                              int mouseX, int mouseY) {
        float bandH = TABLE_H * s;
        float th = bandH;
        float tw = w * PokerFelt.TABLE_W_SHARE;
        float tx = x + (w - tw) / 2f;
        float ty = y;
        tableX = tx; tableY = ty; tableW = tw; tableH = th;

        PokerFelt.render(graphics, tx, ty, tw, th, stakes);

        if (state != null) {
            renderBoard(graphics, tx, ty, tw, th);
            renderPot(graphics, tx, ty, tw, th, s);
            for (int seat = 0; seat < PokerTable.SEATS; seat++) {
                renderSeat(graphics, seat, tx, ty, tw, th, s, mouseX, mouseY);
            }
            renderBubbles(graphics, tx, ty, tw, th, s);
            renderResult(graphics, tx, ty, tw, th, s);
        }
        return y + bandH;
    }

    /** Community cards, flying in from the deck while they are dealt. */
    private void renderBoard(GuiGraphics graphics, float tx, float ty, float tw, float th) {
        // At most five board cards are drawn, even if the list is longer.
        List<Integer> board = state.board();
        float cardH = PokerFelt.BOARD_CARD * th;
        for (int i = 0; i < board.size() && i < 5; i++) {
            float bx = PokerFelt.boardX(i, board.size(), tx, tw, th);
            float by = PokerFelt.boardY(ty, th);
            float t = dealProgress("b" + i);
            if (t < 1f) {
                float fromX = PokerFelt.deckX(tx, tw, th, cardH), fromY = PokerFelt.deckY(ty, th, cardH);
                // While in flight the card is interpolated from the deck with ease(t); a landed
                // card is drawn at its slot.
                bx = fromX + (bx - fromX) * ease(t);
                by = fromY + (by - fromY) * ease(t);
            }
            CardArt.drawRaised(graphics, board.get(i), bx, by, cardH, 1f, rueckseite());
        }
    }

    /** The pot plaque in the middle of the felt. */
    private void renderPot(GuiGraphics graphics, float tx, float ty, float tw, float th, float s) {
        // No plaque for an empty pot.
        if (state.pot() <= 0) return;
        String text = String.format(Locale.ROOT, "%,d", state.pot());
        String label = Component.m_237115_("gui.evtano.poker.pot_label").getString().toUpperCase(Locale.ROOT);
        float cx = tx + PokerFelt.POT_X * tw;
        float cy = ty + PokerFelt.POT_Y * th;
        float scale = Math.max(0.7f, 1.05f * s * 1.4f);
        float labelScale = scale * 0.72f;
        float coin = 12f * s * chipFaktor();
        float boxW = POT_BOX_W * tw, boxH = 9f * scale + 8f * s;
        float inner = boxW - 12f * s;
        float labelW = PrismaFrame.width(label, labelScale);
        // The amount is shortened to fit what is left of the inner width after label, coin and
        // gaps, so large pots stay inside the POT_BOX_W box.
        text = PrismaFrame.fit(text, scale, inner - labelW - coin - 10f * s);
        float textW = PrismaFrame.width(text, scale);
        // Row order is label, 5s gap, coin, 4s gap, amount, centred on the pot point.
        float rowW = labelW + 5f * s + coin + 4f * s + textW;
        float left = cx - rowW / 2f;
        UiRender.roundedRect(graphics, cx - boxW / 2f, cy - boxH / 2f, boxW, boxH, 2f * s, Theme.withAlpha(0xFF250809, 0.92f));
        UiRender.roundedRectOutline(graphics, cx - boxW / 2f, cy - boxH / 2f, boxW, boxH, 2f * s, 1f, Theme.withAlpha(0xFFA33A36, 0.95f));
        PrismaFrame.text(graphics, label, left, cy - 9f * labelScale / 2f, labelScale, Theme.withAlpha(0xFF9AA79C, 0.95f));
        muenze(graphics, left + labelW + 5f * s, cy - coin / 2f, coin, 1f);
        PrismaFrame.text(graphics, text, left + labelW + 5f * s + coin + 4f * s, cy - 9f * scale / 2f, scale, 0xFFE6E2D4);
        tipAt(cx - boxW / 2f, cy - boxH / 2f, boxW, boxH, "tip.pot");
    }

    /** Seconds a speech bubble lives. */
    private static final float BUBBLE_LIFE = 3.2f;
    /** Chance that a bot speaks when something happens to it. */
    private static final float BUBBLE_CHANCE = 0.34f;
    /**
     * screenTime when each seat's current bubble started; its age is passed to
     * SpeechBubble.render.
     */
    private final float[] bubbleAt = new float[PokerTable.SEATS];

    /** Opacity of the result plaque for its age in seconds: held, then faded out. */
    public static float resultAlpha(float age) {
        // Full until 3.015 seconds, which is RESULT_LIFE times RESULT_HOLD, then linear over the
        // remaining 1.485 seconds to 0 at 4.5. Example: age 3.7425 gives 1 - 0.7275/1.485, about
        // 0.51.
        if (age >= RESULT_LIFE) return 0f;
        if (age <= 3.015f) return 1f;
        float fade = 1f - (age - 3.015f) / 1.4849999f;
        return Math.max(0f, Math.min(1f, fade));
    }

    private void renderResult(GuiGraphics graphics, float tx, float ty, float tw, float th, float s) {
        // Hidden during a hand and when no text is set.
        if (resultText.isEmpty() || state.running()) return;
        float alpha = resultAlpha(screenTime - resultAt);
        if (alpha <= 0f) return;
        float cx = tx + PokerFelt.POT_X * tw;
        float cy = ty + PokerFelt.POT_Y * th;
        float scale = Math.max(0.8f, 1.15f * s * 1.4f);
        float boxW = POT_BOX_W * tw;
        float boxH = 9f * scale + 14f * s;
        // Outline alpha swings between 0.54 and 0.90 at 3 radians per second, then is scaled by
        // the fade alpha.
        float pulse = 0.72f + 0.18f * (float) Math.sin(screenTime * 3.0);
        UiRender.roundedRect(graphics, cx - boxW / 2f, cy - boxH / 2f, boxW, boxH, 2f * s,
                Theme.withAlpha(0xFF07180F, 0.94f * alpha));
        UiRender.roundedRectOutline(graphics, cx - boxW / 2f, cy - boxH / 2f, boxW, boxH, 3f * s, 1f,
                Theme.withAlpha(resultColour, pulse * alpha));
        shadowed(graphics, PrismaFrame.fit(resultText, scale, boxW - 12f * s), cx, cy - 9f * scale / 2f,
                scale, Theme.withAlpha(resultColour, alpha));
    }

    /**
     * Draws one seat: an empty seat gets a sit button, while a taken seat gets its hole cards,
     * portrait with frame and the host's remove button, action plaque, name and stack label, and
     * the bet in front of it. Folded seats draw at 0.45 opacity.
     */
    private void renderSeat(GuiGraphics graphics, int i, float tx, float ty, float tw, float th, float s,
                            int mouseX, int mouseY) {
        ClientboundPokerStatePacket.SeatView seat = state.seats().get(i);
        boolean mine = i == state.viewerSeat() && !seat.bot();
        PokerFelt.SeatBox box = PokerFelt.box(i, tx, ty, tw, th);
        float cardH = box.cardH();
        float cx = box.centreX();
        if (!seat.present()) {
            // Empty seat: a button to sit down at fixed tables.
            float bh = cardH * 0.55f;
            float bx = box.cardsX();
            float by = box.cardsY() + (cardH - bh) / 2f;
            float bw = box.cardsW();
            boolean hovered = mouseX >= bx && mouseX < bx + bw && mouseY >= by && mouseY < by + bh;
            UiRender.roundedRect(graphics, bx, by, bw, bh, 2f * s,
                    Theme.withAlpha(hovered ? 0xFF143A25 : 0xFF07180F, 0.88f));
            UiRender.roundedRectOutline(graphics, bx, by, bw, bh, 2f * s, 1f,
                    Theme.withAlpha(0xFF2A5C3D, hovered ? 1f : 0.7f));
            PrismaFrame.centered(graphics,
                    PrismaFrame.fit(Component.m_237110_("gui.evtano.poker.empty_seat", i + 1).getString(),
                            Math.max(0.5f, 0.55f * s * 1.4f), bw - 8f * s),
                    cx, by + bh / 2f - 4f * s, Math.max(0.5f, 0.55f * s * 1.4f),
                    hovered ? 0xFFE6E2D4 : 0xFF9AA79C);
            // The sit hitbox and its tooltip exist only where fest() is true; elsewhere the button
            // is drawn but cannot be clicked. The tooltip gets the stakes maximum, then the
            // minimum, in compact form.
            if (stakes.fest()) {
                hitboxes.add(new Hitbox("sit", i, bx, by, bw, bh));
                tip(mouseX, mouseY, bx, by, bw, bh, "tip.sit", Money.compact(stakes.max), Money.compact(stakes.min));
            }
            return;
        }
        float alpha = seat.folded() ? 0.45f : 1f;
        int[] cards = {seat.cardA(), seat.cardB()};
        for (int k = 0; k < 2; k++) {
            // -2 means no card in this slot; every other value is handed to CardArt.drawRaised as
            // it is.
            if (cards[k] == -2) continue;
            float hx = box.cardX(k);
            float hy = box.cardsY();
            float t = dealProgress("s" + i + "-" + k);
            if (t < 1f) {
                float fromX = PokerFelt.deckX(tx, tw, th, cardH), fromY = PokerFelt.deckY(ty, th, cardH);
                hx = fromX + (hx - fromX) * ease(t);
                hy = fromY + (hy - fromY) * ease(t);
            }
            CardArt.drawRaised(graphics, cards[k], hx, hy, cardH, alpha, rueckseite());
        }
        // Bots without a face index get no portrait.
        boolean hasPortrait = seat.bot() ? seat.face() >= 0 : true;
        if (hasPortrait) {
            // The seat to act gets a 2 px outline in the accent colour instead of 1 px.
            boolean turn = state.running() && state.toAct() == i;
            UiRender.roundedRect(graphics, box.frameX(), box.frameY(), box.frameW(), box.frameH(), 2f * s,
                    Theme.withAlpha(0xFF07180F, 0.55f * alpha));
            if (seat.bot()) BotFace.draw(graphics, seat.face(), box.faceX(), box.faceY(), box.faceSize(), alpha);
            else PlayerHead.draw(graphics, seat.name(), box.faceX(), box.faceY(), box.faceSize(), alpha);
            // Bounty plaque on the portrait where fest() is false.
            if (!stakes.fest()) kopfgeldAmPortrait(graphics, box, seat, s);
            UiRender.roundedRectOutline(graphics, box.frameX(), box.frameY(), box.frameW(), box.frameH(), 2f * s,
                    turn ? 2f : 1f, Theme.withAlpha(turn ? 0xFFA33A36 : 0xFF2A5C3D, alpha));
            renderBotRemove(graphics, i, seat, box, s, mouseX, mouseY);
            seatTip(mouseX, mouseY, box.frameX(), box.frameY(), box.frameW(), box.frameH(), seat);
        }
        renderActionPlaque(graphics, seat, i, box, s, alpha);
        renderSeatLabel(graphics, i, seat, box, s, alpha, mouseX, mouseY);
        // The seat's bet in front of it.
        if (seat.committed() > 0) {
            float chipScale = Math.max(0.5f, 0.6f * s * 1.4f);
            String amount = Money.compact(seat.committed());
            // The coin is 11 scaled px times the chip factor, but never taller than the bet area
            // less 2.
            float coin = Math.min(11f * s * chipFaktor(), box.betH() - 2f * s);
            String fitted = PrismaFrame.fit(amount, chipScale, box.betW() - coin - 6f * s);
            float text = PrismaFrame.width(fitted, chipScale);
            float bw = coin + 4f * s + text;
            float bx = box.betX() + (box.betW() - bw) / 2f;
            // Vertically centred on the taller of coin and text.
            float by = box.betY() + (box.betH() - Math.max(coin, 9f * chipScale)) / 2f;
            muenze(graphics, bx, by, coin, 1f);
            shadowedLeft(graphics, fitted, bx + coin + 4f * s, by + 1f * s, chipScale, 0xFFE6E2D4);
        }
    }

    /** The host's small X on a bot portrait, removes the bot between hands. */
    private void renderBotRemove(GuiGraphics graphics, int i, ClientboundPokerStatePacket.SeatView seat,
                                 PokerFelt.SeatBox box, float s, int mouseX, int mouseY) {
        // Only a host sees it, only on bots, and only between hands.
        if (!seat.bot() || !state.viewerIsHost() || state.running()) return;
        float d = Math.max(9f, 11f * s);
        // Overhangs the portrait's top right corner, about half outside the frame.
        float bx = box.frameX() + box.frameW() - d * 0.55f;
        float by = box.frameY() - d * 0.45f;
        boolean hovered = mouseX >= bx && mouseX < bx + d && mouseY >= by && mouseY < by + d;
        UiRender.roundedRect(graphics, bx, by, d, d, d / 2f,
                Theme.withAlpha(hovered ? 0xFFA33A36 : 0xFF2A1410, 0.95f));
        UiRender.roundedRectOutline(graphics, bx, by, d, d, d / 2f, 1f,
                Theme.withAlpha(hovered ? 0xFFFFD9D0 : 0xFFA33A36, 0.95f));
        float arm = d * 0.3f;
        float thick = Math.max(1f, d * 0.11f);
        float ccx = bx + d / 2f;
        float ccy = by + d / 2f;
        int ink = Theme.withAlpha(hovered ? 0xFFFFFFFF : 0xFFE8C9C2, 0.95f);
        // Two diagonals drawn as small squares.
        for (int k = 0; k < 2; k++) {
            // Each diagonal is a row of small squares 0.5 px apart; at d 11 the arm is 3.3, giving
            // 14 squares per diagonal, each about 1.2 px wide.
            for (float t = -arm; t <= arm; t += 0.5f) {
                float ox = t;
                float oy = k == 0 ? t : -t;
                UiRender.roundedRect(graphics, ccx + ox - thick / 2f, ccy + oy - thick / 2f, thick, thick, 0f, ink);
            }
        }
        // seat carries the bot's seat index for REMOVE_BOT.
        hitboxes.add(new Hitbox("delbot", i, bx, by, d, d));
        tip(mouseX, mouseY, bx, by, d, d, "tip.delbot");
    }

    /** Name with blind badge on the first line, stack on the second. */
    private void renderSeatLabel(GuiGraphics graphics, int i, ClientboundPokerStatePacket.SeatView seat,
                                 PokerFelt.SeatBox box, float s, float alpha, int mouseX, int mouseY) {
        float line = box.labelH() / 2f;
        float cx = box.labelX() + box.labelW() / 2f;
        boolean turn = state.running() && state.toAct() == i;
        // Each line is half the label height; the name scale fills 86 percent of a line, is capped
        // at NAME_MAX_SCALE, then shrunk by SEAT_TEXT_SHRINK.
        float plateScale = Math.min(NAME_MAX_SCALE, line * 0.86f / Nameplate.heightAt(1f)) * SEAT_TEXT_SHRINK;
        String blind = null;
        // Blind badges only during a hand; if one seat holds both blinds, SB is shown.
        if (state.running()) {
            if (state.smallBlindSeat() == i) blind = "SB";
            else if (state.bigBlindSeat() == i) blind = "BB";
        }
        // The badge width plus a 3 px gap is reserved before fitting the name, and name and badge
        // are centred together.
        float blindW = blind == null ? 0f : blindBadgeWidth(line, s) + 3f * s;
        String name = PrismaFrame.fit(seat.name(), plateScale, box.labelW() - blindW);
        float nameW = Nameplate.widthAt(name, plateScale);
        float left = cx - (nameW + blindW) / 2f;
        if (blind != null) renderBlindBadge(graphics, left + nameW + 3f * s, box.labelY(), line, s, blind, alpha);
        // The turn colour takes precedence over the winner colour.
        int nameColour = turn ? 0xFFA33A36 : seat.winner() ? 0xFF6FBF7F : 0xFFFFFFFF;
        Nameplate.draw(graphics, name, left + nameW / 2f,
                box.labelY() + (line - Nameplate.heightAt(plateScale)) / 2f, plateScale,
                Theme.withAlpha(nameColour, alpha));
        String stack = Money.compact(seat.stack());
        float stackScale = plateScale * 0.9f;
        // The coin follows the line height but is capped at 11 scaled px, both times the chip
        // factor.
        float coin = Math.min(line * 0.66f * chipFaktor(), 11f * s * chipFaktor());
        String fitted = PrismaFrame.fit(stack, stackScale, box.labelW() - coin - 6f * s);
        float textW = Nameplate.widthAt(fitted, stackScale);
        float rowW = coin + 3f * s + textW;
        float rowX = cx - rowW / 2f;
        float rowY = box.labelY() + line + (line - Nameplate.heightAt(stackScale)) / 2f;
        Nameplate.draw(graphics, fitted, rowX + coin + 3f * s + textW / 2f, rowY, stackScale,
                Theme.withAlpha(seat.folded() ? 0xFF9AA79C : 0xFFE6E2D4, alpha));
        muenze(graphics, rowX, rowY + (Nameplate.heightAt(stackScale) - coin) / 2f, coin, alpha);
        seatTip(mouseX, mouseY, box.labelX(), box.labelY(), box.labelW(), box.labelH(), seat);
    }

    /**
     * Any Act not listed falls back to the default colour.
     */
    private static int actionColour(PokerTable.Act action) {
        return switch (action) {
            case FOLD -> 0xFFFF6E5E;
            case CALL -> 0xFFEDE7D6;
            case CHECK -> 0xFF6FD8FF;
            case BET, RAISE -> 0xFFFFC24D;
            case ALL_IN -> 0xFFFF74C8;
            case WIN -> 0xFF86FFA6;
            default -> 0xFFE6E2D4;
        };
    }

    /**
     * Whole-pixel rectangle of an action plaque.
     */
    public record Plaque(int x, int y, int w, int h) {}

    /** Text scale of the action plaque. */
    public static float actionTextScale(float s) {
        // Never below 0.4.
        return Math.max(0.4f, ACTION_TEXT_SCALE * s);
    }

    /** The action plaque for a label, measured at the plaque's text scale. */
    public static Plaque actionPlaque(PokerFelt.SeatBox box, float s, String label) {
        // The label is measured at the same scale it is drawn with, then rounded to whole pixels.
        return actionPlaque(box, s, Math.round(PrismaFrame.width(label, actionTextScale(s))));
    }

    /** The action plaque for a measured text width, centred on the bottom edge of the portrait frame. */
    public static Plaque actionPlaque(PokerFelt.SeatBox box, float s, int textW) {
        // Each term is rounded on its own so the plaque lands on whole pixels. Example at s 1 with
        // textW 30: w = 30 + 8 = 38, h = round(5.58) + 4 = 10, x centres it on the frame, and its
        // bottom lands 1 px below the frame's bottom edge.
        int fx = Math.round(box.frameX()), fy = Math.round(box.frameY());
        int fw = Math.round(box.frameW()), fh = Math.round(box.frameH());
        float scale = actionTextScale(s);
        int w = textW + 2 * Math.round(ACTION_PAD_X * s);
        int h = Math.round(9f * scale) + 2 * Math.round(ACTION_PAD_Y * s);
        int x = fx + Math.round(FRAME_DX * s) + Math.round((fw - w) / 2f);
        int y = fy + fh - h + Math.round(FRAME_DY * s);
        return new Plaque(x, y, w, h);
    }

    /** The seat's last action, drawn on a badge over the portrait. */
    private void renderActionPlaque(GuiGraphics graphics, ClientboundPokerStatePacket.SeatView seat,
            int seatIndex, PokerFelt.SeatBox box, float s, float alpha) {
        // The bounds check guards the seatActText and seatActColour lookups.
        if (seatIndex < 0 || seatIndex >= PokerTable.SEATS) return;

        String act = seatActText[seatIndex];
        if (act == null || act.isEmpty()) return;

        String text = act.toUpperCase(Locale.ROOT);
        float scale = actionTextScale(s);

        Plaque p = actionPlaque(box, s, text);
        ActionBadge.render(graphics, p.x(), p.y(), p.w(), p.h(), alpha,
                seatActColour[seatIndex], !stakes.fest());
        // Centred vertically, then moved down by 1.5 times the text scale.
        float textY = p.y() + (p.h() - 9f * scale) / 2f + 1.5f * scale;
        shadowed(graphics, text, p.x() + p.w() / 2f, textY, scale, Theme.withAlpha(seatActColour[seatIndex], alpha));
    }

    /** Hover text for a seat: a bot's fact line, or a player's stack and hands played. */
    private void seatTip(int mouseX, int mouseY, float x, float y, float w, float h,
                         ClientboundPokerStatePacket.SeatView seat) {
        // Nothing happens outside the area; inside, it overwrites pendingTip just as tip does.
        if (mouseX < x || mouseX >= x + w || mouseY < y || mouseY >= y + h) return;
        String base = "gui.evtano.poker.";
        if (seat.bot()) {
            String key = base + "fact." + slug(seat.name());
            String fact = Component.m_237115_(key).getString();
            // No translation for this bot: fall back to the generic line.
            pendingTip = fact.equals(key) ? Component.m_237115_(base + "tip.bot").getString() : fact;
        } else {
            pendingTip = Component.m_237110_(base + "tip.player",
                    java.lang.String.format(java.util.Locale.ROOT, "%,d", seat.stack()), seat.handsPlayed())
                    .getString();
        }
    }

    /** One-pixel shadow underneath, for legibility on the felt. */
    private void shadowed(GuiGraphics graphics, String text, float cx, float y,
                          float scale, int colour) {
        // Die Alpha des Schattens folgt der des Textes.
        float a = ((colour >>> 24) & 0xFF) / 255f;
        // Example: text alpha 0x80 gives a of about 0.5 and a shadow alpha of about 0.33.
        PrismaFrame.centered(graphics, text, cx + 1f, y + 1f, scale, Theme.withAlpha(0xFF000000, 0.65f * a));
        PrismaFrame.centered(graphics, text, cx, y, scale, colour);
    }

    /** One-pixel shadow, left aligned at the given start x. */
    private void shadowedLeft(GuiGraphics graphics, String text, float x, float y,
                              float scale, int colour) {
        // Same shadow rule as shadowed, with x as the left edge instead of the centre.
        float a = ((colour >>> 24) & 0xFF) / 255f;
        PrismaFrame.text(graphics, text, x + 1f, y + 1f, scale, Theme.withAlpha(0xFF000000, 0.65f * a));
        PrismaFrame.text(graphics, text, x, y, scale, colour);
    }

    private float nameScale(float s) {
        // Floor of 0.55; at s 1 the result is 0.868.
        return Math.max(0.55f, 0.62f * s * 1.4f);
    }

    /** Schluessel-Form eines Bot-Namens fuer die Sprachdatei. */
    private static String slug(String name) { return PokerManager.slug(name); }

    /** Breite des Blind-Plaettchens hinter dem Namen. */
    private float blindBadgeWidth(float lineH, float s) { return Math.min(lineH * 0.95f, 16f * s); }

    /** Small SB/BB badge behind the name. */
    private void renderBlindBadge(GuiGraphics graphics, float x, float lineY, float lineH,
                                  float s, String label, float alpha) {
        float w = blindBadgeWidth(lineH, s);
        // Height is capped at 80 percent of the line or 11 scaled px, and the badge is centred in
        // the line.
        float h = Math.min(lineH * 0.8f, 11f * s);
        float y = lineY + (lineH - h) / 2f;
        UiRender.roundedRect(graphics, x, y, w, h, h / 3f, Theme.withAlpha(0xFF250809, 0.92f * alpha));
        UiRender.roundedRectOutline(graphics, x, y, w, h, h / 3f, 1f, Theme.withAlpha(0xFFB98A3F, 0.85f * alpha));
        float scale = Math.max(0.38f, 0.4f * s * 1.4f);
        PrismaFrame.centered(graphics, label, x + w / 2f, y + (h - 9f * scale) / 2f, scale,
                Theme.withAlpha(0xFFF0CD82, alpha));
    }

    /** Uebersetzter Name einer Aktion, leer fuer NONE. */
    private String actLabel(int ordinal) {
        // An unknown ordinal is logged once and clamped, so a version mismatch shows in the log.
        if ((ordinal < 0 || ordinal >= PokerTable.Act.values().length) && !badOrdinalReported) {
            badOrdinalReported = true;
            EvtaNo.LOGGER.error(
                    "VegasCraft: the poker table sent action ordinal {}, which is outside the {} this build knows. "
                            + "The label will be wrong. Client and server are probably different versions.",
                    ordinal, PokerTable.Act.values().length, new IllegalArgumentException("action ordinal " + ordinal));
        }
        // Clamping maps a negative ordinal to the first Act and a too-large one to the last, so
        // the array lookup never throws.
        PokerTable.Act act = PokerTable.Act.values()[
                Math.max(0, Math.min(PokerTable.Act.values().length - 1, ordinal))];
        // NONE gives an empty label, which renderActionPlaque treats as no plaque.
        if (act == PokerTable.Act.NONE) return "";
        return Component.m_237115_(
                "gui.evtano.poker.act." + act.name().toLowerCase(java.util.Locale.ROOT)).getString();
    }

    // --- lobby and actions --------------------------------------------------------

    /** Join/leave, add bot and deal buttons under the table. */
    private float renderLobby(GuiGraphics graphics, float x, float y, float w, float s, int mouseX, int mouseY) {
        // Join appears when the viewer is neither seated nor queued and a seat is free; otherwise
        // one Leave button labelled queued or leave. A host between hands may also add a bot while
        // a seat is free and deal once two seats are taken. Every return reserves bh plus 5s, so
        // the sections below do not jump.
        float bh = 20f * s;
        float gap = 8f * s;
        if (state == null) return y + bh + 5f * s;
        boolean seated = state.viewerSeat() >= 0;
        boolean queued = state.queued();
        boolean running = state.running();
        int occupied = 0;
        for (ClientboundPokerStatePacket.SeatView seat : state.seats()) if (seat.present()) occupied++;
        boolean seatFree = occupied < PokerTable.SEATS;
        List<String> labels = new ArrayList<>();
        List<String> actions = new ArrayList<>();
        List<Boolean> enabled = new ArrayList<>();
        List<String> tips = new ArrayList<>();
        if (!seated && !queued) {
            if (seatFree) {
                labels.add(Component.m_237115_("gui.evtano.poker.join").getString());
                actions.add("join"); tips.add("tip.join"); enabled.add(true);
            }
        } else {
            labels.add(Component.m_237115_("gui.evtano.poker." + (queued ? "queued" : "leave")).getString());
            actions.add("leave"); tips.add(queued ? "tip.queued" : "tip.leave");
            // A seated player's Leave is disabled while a hand runs; a queued player can always
            // leave.
            enabled.add(queued || !running);
        }
        boolean host = state.viewerIsHost();
        if (host && !running && seatFree) {
            labels.add(Component.m_237115_("gui.evtano.poker.add_bot").getString());
            actions.add("addbot"); tips.add("tip.addbot"); enabled.add(true);
        }
        if (host && !running && occupied >= 2) {
            labels.add(Component.m_237115_("gui.evtano.poker.deal").getString());
            actions.add("deal"); tips.add("tip.deal"); enabled.add(true);
        }
        if (labels.isEmpty()) return y + bh + 5f * s;
        float scale = Math.max(0.5f, 0.62f * s * 1.4f);
        float[] widths = new float[labels.size()];
        float total = 0;
        for (int i = 0; i < labels.size(); i++) {
            // Each button is at least 70 scaled px wide, otherwise the label width plus 20, and
            // the whole row is centred.
            widths[i] = Math.max(70f * s, PrismaFrame.width(labels.get(i), scale) + 20f * s);
            total += widths[i] + (i > 0 ? gap : 0);
        }
        float cursor = x + (w - total) / 2f;
        for (int i = 0; i < labels.size(); i++) {
            boolean live = enabled.get(i);
            boolean hovered = live && mouseX >= cursor && mouseX < cursor + widths[i]
                    && mouseY >= y && mouseY < y + bh;
            float alpha = live ? 1f : 0.45f;
            boolean tn = !stakes.fest();
            UiRender.roundedRectGradient(graphics, cursor, y, widths[i], bh, 1f,
                    Theme.withAlpha(tn ? (hovered ? 0xFF2A3D66 : 0xFF202F4C) : (hovered ? 0xFF143A25 : 0xFF0D2A1A), alpha),
                    Theme.withAlpha(tn ? TURNIER_TIEF : 0xFF07180F, alpha));
            UiRender.roundedRectOutline(graphics, cursor, y, widths[i], bh, 1f, 1f,
                    Theme.withAlpha(tn ? (hovered ? 0xFFE8E8EA : TURNIER_SILBER) : (hovered ? 0xFF2A5C3D : 0xFF5E1216), alpha));
            PrismaFrame.centered(graphics, labels.get(i), cursor + widths[i] / 2f, y + bh / 2f - 4.5f * scale,
                    scale, Theme.withAlpha(0xFFE6E2D4, alpha));
            // Disabled buttons get no hitbox but still show their tooltip.
            if (live) hitboxes.add(new Hitbox(actions.get(i), -1, cursor, y, widths[i], bh));
            tip(mouseX, mouseY, cursor, y, widths[i], bh, tips.get(i));
            cursor += widths[i] + gap;
        }
        return y + bh + 5f * s;
    }

    /** The last server notice, or the status line when there is none. */
    private float renderMessage(GuiGraphics graphics, float x, float y, float w, float s) {
        // A pending notice takes precedence over the status line; with neither, the section still
        // takes 10 scaled px.
        String line = message.isEmpty() ? statusLine() : message;
        if (line.isEmpty()) return y + 10f * s;
        float scale = Math.max(0.55f, 0.72f * s * 1.4f);
        // Fitted to the panel width less 60 scaled px.
        PrismaFrame.centered(graphics, PrismaFrame.fit(line, scale, w - 60f * s), x + w / 2f, y, scale,
                Theme.withAlpha(0xFF9AA79C, 0.9f));
        return y + 9f * scale + 6f * s;
    }

    /**
     * Picks the first match: queued, then between hands the winning category or idle, then the
     * viewer's turn with or without an amount to call, else the current street name.
     */
    private String statusLine() {
        if (state == null) return "";
        String key = "gui.evtano.poker.";
        if (state.queued()) return Component.m_237115_(key + "waiting").getString();
        if (!state.running()) {
            if (!state.winningCategory().isEmpty()) {
                return Component.m_237110_(key + "won_with",
                        Component.m_237115_(key + "hand." + state.winningCategory())).getString();
            }
            return Component.m_237115_(key + "idle").getString();
        }
        if (state.toAct() == state.viewerSeat()) {
            long call = toCall();
            return call > 0
                    ? Component.m_237110_(key + "your_turn_call",
                            java.lang.String.format(java.util.Locale.ROOT, "%,d", call)).getString()
                    : Component.m_237115_(key + "your_turn").getString();
        }
        return Component.m_237115_(key + "street."
                + PokerTable.Street.values()[state.street()].name().toLowerCase(java.util.Locale.ROOT)).getString();
    }

    /** Chips the viewer needs to call, capped at the stack. */
    private long toCall() {
        // Example: current bet 3,000, own bet 1,000 and stack 1,500 give 1,500. Zero or less makes
        // the action bar show Check instead of Call.
        if (state == null || state.viewerSeat() < 0) return 0;
        ClientboundPokerStatePacket.SeatView me = state.seats().get(state.viewerSeat());
        return Math.min(state.currentBet() - me.bet(), me.stack());
    }

    /** Die Bedenkzeit am rechten Rand der Aktionsleiste, rot wenn sie knapp wird. */
    private void turnierBeiwerk(GuiGraphics graphics, float x, float y, float w, float bh, float s, float reihe) {
        ClientboundTournamentPacket t = ClientShopState.turnier();
        // Drawn only while the tournament runs, the viewer takes part and bedenkzeit is not
        // negative.
        if (t == null || !t.laeuft() || !t.dabei() || t.bedenkzeit() < 0) return;
        float bw = 46f * s;
        float scale = Math.max(0.5f, 0.6f * s);
        float rx = x + w - bw - 6f * s;
        // At 100 ticks or less, 5 seconds and below, the outline and text switch to the warning
        // colour.
        boolean knapp = t.bedenkzeit() <= 100;
        UiRender.roundedRect(graphics, rx, y, bw, bh, 3f * s, Theme.withAlpha(TURNIER_TIEF, 0.92f));
        UiRender.roundedRectOutline(graphics, rx, y, bw, bh, 3f * s, 1f,
                Theme.withAlpha(knapp ? 0xFFE0574B : TURNIER_SILBER, 0.85f));
        // Ticks to seconds.
        PrismaFrame.centered(graphics, t.bedenkzeit() / 20 + "s", rx + bw / 2f, y + (bh - 8f * scale) / 2f,
                scale, knapp ? 0xFFE0574B : 0xFFE6E2D4);
    }

    /** Das Kopfgeld des Sitzes als Plakette am Portrait. */
    private void kopfgeldAmPortrait(GuiGraphics graphics, PokerFelt.SeatBox box,
                                    ClientboundPokerStatePacket.SeatView seat, float s) {
        // Shown only while the tournament runs; Money.kurz formats the seat's bounty.
        ClientboundTournamentPacket t = ClientShopState.turnier();
        if (t == null || !t.laeuft()) return;
        long roh = seat.bounty();
        String text = Money.kurz(roh);
        float scale = Math.max(0.42f, 0.5f * s);
        float bh = 13f * s;
        float chip = bh - 4f * s;
        float bw = 4f * s + chip + 4f * s + PrismaFrame.width(text, scale) + 5f * s;
        // Sticks out 5 scaled px left of the face.
        float bx = box.faceX() - 5f * s;
        float by = box.faceY() + 2f * s;
        UiRender.roundedRect(graphics, bx, by, bw, bh, 2f * s, Theme.withAlpha(TURNIER_TIEF, 0.94f));
        UiRender.roundedRectOutline(graphics, bx, by, bw, bh, 2f * s, 1f, Theme.withAlpha(TURNIER_SILBER, 0.9f));
        muenze(graphics, bx + 4f * s, by + (bh - chip) / 2f, chip, 1f);
        PrismaFrame.left(graphics, text, bx + 4f * s + chip + 4f * s, by + (bh - 8f * scale) / 2f, scale,
                TURNIER_SILBER);
    }

    /**
     * Drawn only when the viewer is seated and it is their turn in a running hand. Fold is always
     * offered, Check or Call follows toCall, and Raise or Bet plus All In appear only when the
     * viewer's bet and stack together exceed the current bet, along with the slider.
     */
    private void renderActions(GuiGraphics graphics, float x, float y, float w, float s,
            int mouseX, int mouseY) {
        if (state == null || !state.running() || state.viewerSeat() < 0
                || state.toAct() != state.viewerSeat()) return;

        ClientboundPokerStatePacket.SeatView me = state.seats().get(state.viewerSeat());
        long call = toCall();
        // Everything the viewer can have in front of them this round: chips already bet plus the
        // stack.
        long max = me.bet() + me.stack();
        // Smallest legal raise target, never below one big blind.
        long least = Math.max(state.currentBet() + state.minRaise(), state.bigBlind());
        float bh = 22f * s, gap = 8f * s;
        float scale = Math.max(0.55f, 0.65f * s * 1.4f);

        List<String> labels = new ArrayList<>();
        List<String> actions = new ArrayList<>();
        List<String> tips = new ArrayList<>();
        labels.add(Component.m_237115_("gui.evtano.poker.fold").getString());
        actions.add("fold"); tips.add("tip.fold");
        if (call <= 0) {
            labels.add(Component.m_237115_("gui.evtano.poker.check").getString());
            actions.add("check"); tips.add("tip.check");
        } else {
            labels.add(Component.m_237110_("gui.evtano.poker.call",
                    java.lang.String.format(java.util.Locale.ROOT, "%,d", call)).getString());
            actions.add("call"); tips.add("tip.call");
        }
        boolean canRaise = max > state.currentBet();
        long target = 0;
        if (canRaise) {
            long low = Math.min(least, max);  // a short stack can only go all in
            // Raise targets are whole multiples of the big blind.
            target = low + Math.round((max - low) * raiseFraction);
            // Guards the division below when the big blind is 0.
            long bb = Math.max(1, state.bigBlind());
            // Example: current bet 2,000, min raise 1,000, big blind 1,000, bet 0, stack 10,000
            // and the slider at 0.5 give low 3,000 and target 3,000 + 3,500 = 6,500, floored to
            // 6,000. With a 2,500 stack low is 2,500, and flooring to 2,000 is undone by the clamp
            // back to 2,500.
            target = Math.max(low, Math.min(max, target / bb * bb));
            // Raise wording when there is something to call, Bet wording otherwise.
            labels.add(Component.m_237110_("gui.evtano" + (call > 0 ? ".poker.raise" : ".poker.bet"),
                    java.lang.String.format(java.util.Locale.ROOT, "%,d", target)).getString());
            actions.add("raise"); tips.add(call > 0 ? "tip.raise" : "tip.bet");
            labels.add(Component.m_237115_("gui.evtano.poker.all_in").getString());
            actions.add("allin"); tips.add("tip.allin");
        }
        float[] widths = new float[labels.size()];
        float total = 0;
        for (int i = 0; i < labels.size(); i++) {
            widths[i] = Math.max(80f * s, PrismaFrame.width(labels.get(i), scale) + 22f * s);
            total += widths[i] + (i > 0 ? gap : 0);
        }
        float cursor = x + (w - total) / 2f;
        // Thinking-time box at the right end of the bar where fest() is false.
        if (!stakes.fest()) turnierBeiwerk(graphics, x, y, w, bh, s, cursor);
        for (int i = 0; i < labels.size(); i++) {
            boolean hovered = mouseX >= cursor && mouseX < cursor + widths[i]
                    && mouseY >= y && mouseY < y + bh;
            // HIGH stakes use their own colour set; every other stakes uses the default one.
            boolean vipKnopf = stakes == PokerManager.Stakes.HIGH;
            int accent = vipKnopf ? switch (actions.get(i)) {
                case "fold" -> 0xFF9AA79C;
                case "allin" -> VIP_BLAU;
                default -> VIP_SILBER;
            } : switch (actions.get(i)) {
                case "fold" -> 0xFF9AA79C;
                case "check", "call" -> 0xFF2A5C3D;
                case "allin" -> 0xFFA33A36;
                default -> 0xFF7C1B20;
            };
            int fill = vipKnopf ? (hovered ? VIP_MITTE : VIP_TIEF)
                    : switch (actions.get(i)) {
                    case "raise", "allin" -> hovered ? 0xFF5E1216 : 0xFF250809;
                    default -> hovered ? 0xFF143A25 : 0xFF0D2A1A;
                };
            UiRender.roundedRectGradient(graphics, cursor, y, widths[i], bh, 1f, fill, vipKnopf ? VIP_TIEF : 0xFF07180F);
            UiRender.roundedRectOutline(graphics, cursor, y, widths[i], bh, 1f, hovered ? 2f : 1f,
                    Theme.withAlpha(accent, hovered ? 1f : 0.8f));
            PrismaFrame.centered(graphics, labels.get(i), cursor + widths[i] / 2f, y + bh / 2f - 4.5f * scale,
                    scale, 0xFFE6E2D4);
            // Every shown action button gets a hitbox; this bar has no disabled state.
            hitboxes.add(new Hitbox(actions.get(i), -1, cursor, y, widths[i], bh));
            tip(mouseX, mouseY, cursor, y, widths[i], bh, tips.get(i));
            cursor += widths[i] + gap;
        }
        if (canRaise) {
            // Raise slider under the buttons.
            float trackW = Math.min(260f * s, w - 80f * s);
            float trackX = x + (w - trackW) / 2f;
            float trackY = y + bh + 9f * s;
            UiRender.roundedRect(graphics, trackX, trackY, trackW, 3f * s, 1.5f * s,
                    Theme.withAlpha(0xFF07180F, 0.95f));
            UiRender.roundedRect(graphics, trackX, trackY, trackW * raiseFraction, 3f * s, 1.5f * s, 0xFF7C1B20);
            float knob = 9f * s;
            float kx = trackX + trackW * raiseFraction - knob / 2f;
            UiRender.roundedRect(graphics, kx, trackY - knob / 2f + 1.5f * s, knob, knob, knob / 2f, 0xFFA33A36);
            UiRender.roundedRectOutline(graphics, kx, trackY - knob / 2f + 1.5f * s, knob, knob, knob / 2f, 1f, 0xFFE6E2D4);
            // The hitbox overhangs the track by 6 scaled px at each end and is 20 tall, so the
            // knob can be caught at either end; dragSlider subtracts that overhang.
            hitboxes.add(new Hitbox("slider", -1, trackX - 6f * s, trackY - 10f * s, trackW + 12f * s, 20f * s));
            tip(mouseX, mouseY, trackX - 6f * s, trackY - 10f * s, trackW + 12f * s, 20f * s, "tip.slider");
        }
    }

    /** Stack plaque bottom left, result or last hand plaque bottom right. */
    private void renderStatus(GuiGraphics graphics, float px, float py, float pw, float ph, float s) {
        // Both plaques sit 5 scaled px above the footer line; the left one shows the viewer's
        // stack with a coin, or a not seated note, and the right one the settled result if any,
        // else the last winning hand category.
        if (state == null) return;
        String key = "gui.evtano.poker.";
        float scale = Math.max(0.5f, 0.6f * s * 1.4f);
        float h = plaqueHeight(s, scale);
        float y = exitFooterY(py, ph, s) - h - 5f * s;
        float inset = 26f * s;
        String stack = state.viewerSeat() >= 0
                ? java.lang.String.format(java.util.Locale.ROOT, "%,d", state.seats().get(state.viewerSeat()).stack())
                : Component.m_237115_(key + "not_seated").getString();
        // plaque returns its width, so the tooltip area matches the drawn plaque.
        float stackW = plaque(graphics, px + inset, y, s, scale, h,
                Component.m_237115_(key + "plaque.stack").getString(), stack, 0xFFE6E2D4, true);
        tipAt(px + inset, y, stackW, h, "tip.stack");
        String label, value;
        int colour;
        if (!resultText.isEmpty()) {
            label = Component.m_237115_(key + "plaque.result").getString();
            value = resultText; colour = resultColour;
        } else {
            label = Component.m_237115_(key + "plaque.last_hand").getString();
            value = state.winningCategory().isEmpty()
                    ? Component.m_237115_(key + "no_hand").getString()
                    : Component.m_237115_(key + "hand." + state.winningCategory()).getString();
            colour = 0xFFE6E2D4;
        }
        // The right plaque is measured first so it can be aligned to the right inset.
        float rightW = plaqueWidth(s, scale, label, value, false);

        plaque(graphics, px + pw - inset - rightW, y, s, scale, h, label, value, colour, false);
        tipAt(px + pw - inset - rightW, y, rightW, h, "tip.result");
    }

    /** Height of a status plaque: label line, gap, value line. */
    private float plaqueHeight(float s, float scale) {
        // Example at s 1 and scale 0.84: 5 + 6.43 + 3 + 8.32 + 5, about 27.7 px.
        return 5f * s + 9f * scale * 0.85f + 3f * s + 9f * scale * 1.1f + 5f * s;
    }

    private float plaqueWidth(float s, float scale, String label, String value, boolean coin) {
        // A coin adds 16 scaled px, its 12 px plus a 4 px gap, to the value's width; the 20 px
        // covers padding on both sides.
        float widest = Math.max(PrismaFrame.width(label, scale * 0.85f),
                PrismaFrame.width(value, scale * 1.1f) + (coin ? 12f * s + 4f * s : 0f));
        return widest + 20f * s;
    }

    /**
     * A status plaque: small label above a larger value, optionally with a coin before it.
     * Returns the plaque width, so a hover area can claim exactly this plaque.
     */
    private float plaque(GuiGraphics graphics, float x, float y, float s, float scale, float h,
                         String label, String value, int colour, boolean coin) {
        // Width comes from plaqueWidth with the same inputs, so a caller can measure before
        // drawing and get the same number.
        float w = plaqueWidth(s, scale, label, value, coin);
        boolean tn = !stakes.fest();
        boolean vip = stakes == PokerManager.Stakes.HIGH;
        UiRender.roundedRectGradient(graphics, x, y, w, h, 1f,
                Theme.withAlpha(tn ? 0xFF202F4C : vip ? VIP_MITTE : 0xFF0D2A1A, 0.95f), Theme.withAlpha(tn ? TURNIER_TIEF : vip ? VIP_TIEF : 0xFF07180F, 0.95f));
        UiRender.roundedRectOutline(graphics, x, y, w, h, 1f, 1f,
                Theme.withAlpha(!tn && !vip ? 0xFF7C1B20 : VIP_SILBER, 0.95f));
        float labelY = y + 5f * s;
        float valueY = labelY + 9f * scale * 0.85f + 3f * s;
        PrismaFrame.text(graphics, label.toUpperCase(Locale.ROOT),
                x + 10f * s, labelY, scale * 0.85f, Theme.withAlpha(0xFFB98A3F, 0.85f));
        float textX = x + 10f * s;
        if (coin) {
            float size = 12f * s;
            muenze(graphics, textX, valueY + (9f * scale * 1.1f - size) / 2f, size, 1f);
            textX += size + 4f * s;
        }
        PrismaFrame.text(graphics, value, textX, valueY, scale * 1.1f, colour);
        return w;
    }

    // --- input ------------------------------------------------------------------

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // The tournament leave button answers to any mouse button.
        if (stakes == PokerManager.Stakes.TOURNAMENT && ClientShopState.turnier() != null && ClientShopState.turnier().dabei()) {
            // The leave button is not a hitbox, so its box is recomputed from the same layout as
            // the draw pass; it is tested first, for any mouse button.
            float s2 = scale();
            float px2 = (f_96543_ - DESIGN_W * s2) / 2f, py2 = (f_96544_ - DESIGN_H * s2) / 2f;
            float[] k = leaveKasten(px2, py2, DESIGN_W * s2, DESIGN_H * s2, ExitButton.HEIGHT * s2, s2);
            if (mouseX >= k[0] && mouseX < k[0] + k[2] && mouseY >= k[1] && mouseY < k[1] + k[3]) {
                send(ServerboundPokerActionPacket.Action.LEAVE_TOURNAMENT, 0, 0);
                playClick();
                return true;
            }
        }
        // Every other control answers to button 0 only.
        if (button != 0) return super.m_6375_(mouseX, mouseY, button);
        float s = scale();
        float pw = DESIGN_W * s;
        float ph = DESIGN_H * s;
        float px = (f_96543_ - pw) / 2f;
        float py = (f_96544_ - ph) / 2f;
        // The TurnierTafel button toggles fahrplanOffen and plays a click; it is checked before
        // the exit button and the hitboxes.
        if (!stakes.fest() && TurnierTafel.trifftKnopf(px + 8f * s, py + 8f * s, s, mouseX, mouseY)) {
            fahrplanOffen = !fahrplanOffen;
            if (f_96541_ != null)
                f_96541_.m_91106_().m_120367_(SimpleSoundInstance.m_119752_(SoundEvents.f_12490_.m_203334_(), 1.0F));
            return true;
        }

        float exitH = ExitButton.HEIGHT * s;
        float exitX = ExitButton.centredX(px, pw, exitH), exitY = exitFooterY(py, ph, s);
        // Exit is tested by geometry rather than hitbox, with the width ExitButton reports for
        // this height.
        if (mouseX >= exitX && mouseX < exitX + ExitButton.widthAt(exitH)
                && mouseY >= exitY && mouseY < exitY + exitH) {
            m_7379_();
            return true;
        }
        // Hitboxes come from the latest draw pass in draw order; the first that contains the point
        // handles the click, and any match clears message.
        for (Hitbox box : hitboxes) {
            if (!box.contains(mouseX, mouseY)) continue;
            message = "";
            switch (box.action()) {
                // A press on the slider starts dragging and moves the knob to the press point at
                // once.
                case "slider" -> { draggingSlider = true; dragSlider(mouseX, box); }
                case "sit" -> send(ServerboundPokerActionPacket.Action.SIT, box.seat(), 0);
                // firstFreeSeat falls back to 0 when no seat is empty; the Join button is only
                // drawn while one is free.
                case "join" -> send(ServerboundPokerActionPacket.Action.SIT, firstFreeSeat(), 0);
                case "leave" -> send(ServerboundPokerActionPacket.Action.LEAVE, 0, 0);
                case "addbot" -> send(ServerboundPokerActionPacket.Action.ADD_BOT, 0, 0);
                case "delbot" -> send(ServerboundPokerActionPacket.Action.REMOVE_BOT, box.seat(), 0);
                case "deal" -> send(ServerboundPokerActionPacket.Action.DEAL, 0, 0);
                case "fold" -> send(ServerboundPokerActionPacket.Action.FOLD, 0, 0);
                case "check" -> send(ServerboundPokerActionPacket.Action.CHECK, 0, 0);
                case "call" -> send(ServerboundPokerActionPacket.Action.CALL, 0, 0);
                // Amounts are recomputed from the current state and raiseFraction at click time.
                case "raise" -> send(ServerboundPokerActionPacket.Action.RAISE, 0, raiseTarget());
                case "allin" -> send(ServerboundPokerActionPacket.Action.ALL_IN, 0, allInTarget());
                // An unknown action name takes the click without a sound.
                default -> { return true; }
            }
            // Every matched action, the slider included, plays the click sound.
            playClick();
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    /**
     * During a drag the knob follows the mouse using the slider hitbox of the latest draw pass; if
     * the bar is gone, for example after the turn passed, the drag falls through to the default
     * handling.
     */
    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        if (draggingSlider) {
            for (Hitbox box : hitboxes) {
                if (box.action().equals("slider")) { dragSlider(mouseX, box); return true; }
            }
        }
        return super.m_7979_(mouseX, mouseY, button, deltaX, deltaY);
    }

    /**
     * Any release ends a drag, whichever button.
     */
    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        draggingSlider = false;
        return super.m_6348_(mouseX, mouseY, button);
    }

    /**
     * Example at s 1 with the track at x 320 and 260 wide: the hitbox starts at 314, so a mouse at
     * 450 gives (450 - 314 - 6) / 260 = 0.5.
     */
    private void dragSlider(double mouseX, Hitbox box) {
        // The position is measured across the track, which the hitbox overhangs by 6 px (scaled)
        // at each end, and then clamped to 0..1.
        float pad = 6f * scale();
        float t = (float) ((mouseX - box.x() - pad) / (box.w() - 2f * pad));

        raiseFraction = Math.max(0f, Math.min(1f, t));
    }

    /** What the slider position means in chips, whole big blinds. */
    private long raiseTarget() {
        // Same computation as the raise label in renderActions, so the amount sent equals the
        // amount shown; the two must change together.
        if (state == null || state.viewerSeat() < 0) return 0;
        ClientboundPokerStatePacket.SeatView me = state.seats().get(state.viewerSeat());
        long max = me.bet() + me.stack();
        long low = Math.min(Math.max(state.currentBet() + state.minRaise(), state.bigBlind()), max);
        long bb = Math.max(1, state.bigBlind());
        long target = low + Math.round((max - low) * raiseFraction);
        return Math.max(low, Math.min(max, target / bb * bb));
    }

    /** Das gesamte Spielgeld, freie Chips und was gerade liegt. */
    private long allInTarget() {
        if (state == null || state.viewerSeat() < 0) return 0;
        ClientboundPokerStatePacket.SeatView me = state.seats().get(state.viewerSeat());
        // The whole amount the seat can put in, bet plus stack, sent as the ALL_IN target.
        return me.bet() + me.stack();
    }

    private int firstFreeSeat() {
        // First seat index that is not present, or 0 when state is null or every seat is taken.
        if (state == null) return 0;
        for (int i = 0; i < state.seats().size(); i++) {
            if (!state.seats().get(i).present()) return i;
        }
        return 0;
    }

    private void playClick() {
        // Uses the same click sound event as the TurnierTafel toggle in the click handler.
        Minecraft.m_91087_().m_91106_().m_120367_(
                SimpleSoundInstance.m_119752_(SoundEvents.f_12490_.m_203334_(), 1.0F));
    }

    /** Seconds since the previous frame, capped at 0.1. */
    private float frameDelta() {
        long now = System.nanoTime();
        // The first call only primes the clock and returns 0, so no delta is measured against the
        // initial 0.
        if (lastFrameNanos == 0) { lastFrameNanos = now; return 0f; }
        float delta = (now - lastFrameNanos) / 1_000_000_000f;
        lastFrameNanos = now;
        // Example: a 0.5 second stall advances screenTime by only 0.1.
        return Math.min(delta, 0.1f);
    }

    /**
     * Tears down once: tournament music and flag, UNWATCH, blackjack ambience, LEAVE when seated
     * or queued, all poker sounds, the entry track and the music hold, then casino music and the
     * switch back to parent.
     */
    @Override
    public void m_7379_() {
        // Only close once.
        if (closing) return;
        closing = true;
        TurnierMusik.aus();
        PokerSounds.setzeTurniertisch(false);
        // UNWATCH goes out at every table, not only the tournament one.
        send(ServerboundPokerActionPacket.Action.UNWATCH, 0, 0);
        BlackjackAmbience.stop();
        // send drops LEAVE where fest() is false, so at such a table no LEAVE packet goes out
        // here; the leave button sends LEAVE_TOURNAMENT instead.
        if (state != null && (state.viewerSeat() >= 0 || state.queued())) send(ServerboundPokerActionPacket.Action.LEAVE, 0, 0);
        PokerSounds.stopAll();
        stopEntrySound();
        musicHeldUntil = -1f;
        ShopMusic.playRandom(
                ShopScreen.casinoMusicPool(), CASINO_MUSIC_VOLUME, true);
        if (f_96541_ != null) f_96541_.m_91152_(parent);
    }
}

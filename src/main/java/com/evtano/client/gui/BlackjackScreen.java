/*
 * Draws a multiplayer blackjack table and turns mouse clicks into action packets for the server.
 * Table state arrives as whole snapshots through onState, which compares each one with the
 * previous snapshot. That comparison starts the hole-card flip, stamps the settle time and seat
 * arrivals, and wipes the animation bookkeeping when a settled round returns to betting. The
 * drawing method advances its own clock, schedules newly seen cards and chips against it, then
 * draws the dealer, each seat and the controls. The click handler rebuilds the same geometry to
 * hit-test buttons, and leaving is blocked while a seated viewer's round is running.
 */
package com.evtano.client.gui;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.math.Axis;
import com.evtano.EvtaNo;
import com.evtano.blackjack.BlackjackHand;
import com.evtano.blackjack.BlackjackTable;
import com.evtano.client.BlackjackAmbience;
import com.evtano.client.ClientShopState;
import com.evtano.client.PokerSounds;
import com.evtano.client.ShopMusic;
import com.evtano.network.ShopNetwork;
import com.evtano.network.packet.ClientboundBlackjackPacket;
import com.evtano.network.packet.ServerboundBlackjackActionPacket;
import com.evtano.poker.Card;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;

public class BlackjackScreen extends Screen {

    /**
     * Screen handed back when the viewer leaves the table.
     */
    private final Screen parent;
    /**
     * Latest snapshot, seeded from ClientShopState and replaced by onState; it may be null, in
     * which case drawing shows a connecting notice and clicks fall through to the superclass.
     */
    private ClientboundBlackjackPacket state;
    /**
     * Seconds accumulated from per-frame deltas clamped to 0.1, so every animation timestamp below
     * is in this clock rather than wall time.
     */
    private float screenTime;
    private long lastFrameNanos;
    private float lastDelta;
    /**
     * Index into BlackjackChips.VALUE of the chip last bet from the chip row; a click on the own
     * betting box bets this chip again, and it starts at 3 before any chip is chosen.
     */
    private int chipIndex = 3;

    /**
     * Scheduled flight start per card, keyed "d" plus index for dealer cards and "s" plus seat,
     * hand and card index for seat cards; keys persist until the round reset in onState, so a card
     * already seen is never re-animated.
     */
    private final Map<String, Float> dealtAt = new HashMap<>();
    /**
     * Screen time at which each seat's bet stack began sliding in.
     */
    private final Map<Integer, Float> chipAt = new HashMap<>();
    /**
     * Last bet seen per seat, used only to detect a change and restart the chip slide.
     */
    private final Map<Integer, Long> lastBet = new HashMap<>();

    /**
     * Screen time of the hole card reveal, or -1 when no reveal has happened this round.
     */
    private float holeRevealedAt = -1f;
    /**
     * Keys of dealtAt whose card sound has already played, so each card sounds once.
     */
    private final Set<String> sounded = new HashSet<>();

    /**
     * Screen time at which each seat index turned from empty to occupied.
     */
    private final Map<Integer, Float> seatedAt = new HashMap<>();
    /**
     * Screen time the current settled phase began, or -1 before any settle has been seen.
     */
    private float settledAt = -1f;

    private static final float SEAT_FLASH = 1.2F;

    /**
     * Takes the cached snapshot at construction, so the first frames can show the table before the
     * server answers the state request.
     */
    public BlackjackScreen(Screen parent) {
        super(Component.m_237115_("gui.evtano.blackjack.title"));
        this.parent = parent;
        this.state = ClientShopState.blackjack();
    }

    /**
     * Resets the frame clock so the first delta is not measured from zero, starts the casino music
     * with the true flag, and asks the server for the current table state.
     */
    @Override
    protected void m_7856_() {
        super.m_7856_();
        this.lastFrameNanos = System.nanoTime();
        ShopMusic.playRandom(ShopScreen.casinoMusicPool(), CASINO_MUSIC_VOLUME, true);
        send(ServerboundBlackjackActionPacket.Action.REQUEST_STATE, 0);
    }

    /**
     * Installs a new snapshot; every comparison below reads the previous state, so all of them
     * must run before the assignment that replaces it.
     */
    public void onState(ClientboundBlackjackPacket packet) {
        if (state != null && state.holeCardHidden() && !packet.holeCardHidden()) {
            holeRevealedAt = screenTime;
        }
        // A settled round going back to betting clears card, chip and sound bookkeeping; without
        // this, the new round's cards reuse the same keys and would appear in place without flying
        // or sounding.
        if (state != null && state.phase() == BlackjackTable.Phase.SETTLED.ordinal()
            && packet.phase() == BlackjackTable.Phase.BETTING.ordinal()) {
            dealtAt.clear();
            chipAt.clear();
            lastBet.clear();
            sounded.clear();
            holeRevealedAt = -1f;
        }
        // Stamped only on the transition into SETTLED, so the result plate's grow-in age counts
        // from the first settled snapshot and not from later ones.
        if ((state == null || state.phase() != BlackjackTable.Phase.SETTLED.ordinal())
            && packet.phase() == BlackjackTable.Phase.SETTLED.ordinal()) {
            settledAt = screenTime;
        }
        if (state != null) {
            // Bounded by both seat lists, so a snapshot with a different seat count cannot index
            // past either list.
            for (int i = 0; i < packet.seats().size() && i < state.seats().size(); i++) {
                if (packet.seats().get(i).present() && !state.seats().get(i).present()) {
                    seatedAt.put(i, screenTime);
                }
            }
        }
        this.state = packet;
        // A positive notice shows the refused text, which the controls draw for three seconds from
        // messageAt.
        if (packet.notice() > 0) {
            this.message = Component.m_237115_("gui.evtano.blackjack.refused").getString();
            this.messageAt = screenTime;
        }
    }

    /**
     * Plays the UI click sound at pitch 1.0; send calls it before every packet.
     */
    private void click() {
        Minecraft.m_91087_().m_91106_()
            .m_120367_(SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 1.0F));
    }

    private void clickIgnored() {

    }

    /**
     * On a RuntimeException from the channel the failure is logged and a "no_answer" message is
     * shown instead of propagating, so a send failure never aborts drawing or click handling.
     */
    private void send(ServerboundBlackjackActionPacket.Action action, long value) {
        click();
        try {
            ShopNetwork.CHANNEL.sendToServer(new ServerboundBlackjackActionPacket(action, value));
        } catch (RuntimeException failure) {
            EvtaNo.LOGGER.error("VegasCraft: could not send the blackjack action {}", action, failure);
            this.message = Component.m_237115_("gui.evtano.blackjack.no_answer").getString();
            this.messageAt = screenTime;
        }
    }

    /**
     * Shared scale factor; drawing and click handling both derive the table rectangle from it,
     * which keeps hit areas aligned with what is drawn.
     */
    private float scale() {
        return BlackjackLayout.scale(f_96543_, f_96544_);
    }

    /**
     * Leaving is allowed with no snapshot, for spectators (viewerSeat below 0), and for seated
     * players only in BETTING or SETTLED; a seated player in PLAYER_TURNS, for example, cannot
     * leave.
     */
    private boolean canLeave() {
        return state == null || state.viewerSeat() < 0
            || state.phaseEnum() == BlackjackTable.Phase.BETTING
            || state.phaseEnum() == BlackjackTable.Phase.SETTLED;
    }

    /**
     * True as soon as any seat is present; false with no snapshot. The timer bar is drawn only
     * when this holds.
     */
    private boolean besetzt() {
        if (state == null) {
            return false;
        }
        for (ClientboundBlackjackPacket.SeatView sv : state.seats()) {
            if (sv.present()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Falls back to BETTING when no snapshot has arrived.
     */
    private BlackjackTable.Phase phaseOf() {
        return state == null ? BlackjackTable.Phase.BETTING : state.phaseEnum();
    }

    /**
     * Resolves a translation key under "gui.evtano.blackjack." to its display string.
     */
    private String key(String suffix) {
        return Component.m_237115_("gui.evtano.blackjack." + suffix).getString();
    }

    /** Length of one card flight from the shoe to its slot. */
    private static final float CARD_FLIGHT = 0.62f;

    /** Delay between successive dealt cards (seconds). */
    private static final float CARD_STAGGER = 0.34f;

    /** Length of a chip sliding to its slot when a bet lands. */
    private static final float CHIP_SLIDE = 0.28f;
    /** How long the hole card takes to turn face up (seconds). */
    private static final float FLIP_SECONDS = 0.60f;

    /** Vertical bands as fractions of the table height: timer bar, ready button, chip row. */
    private static final float BAND_COUNTDOWN = 0.135f;
    private static final float BAND_READY     = 0.196f;
    private static final float BAND_CHIPS     = 0.300f;
    private static final float CHIP_ROW_SIZE  = 0.090f;

    /** Card size in seat-quad units. */
    private static final float CARD_V = 0.88f;
    private static final float CARD_U = 0.72f;
    /** Horizontal step between cards of one hand, in seat-quad units. */
    private static final float CARD_SPREAD = 0.3f;
    /** Card height at the shoe, as a fraction of the table height. */
    private static final float SHOE_CARD_H = 0.098f;

    /** Vertical seat-quad position of a hand's total badge. */
    private static final float TOTAL_V = -0.34f;
    /** Seat base plate extent in seat-quad units. */
    private static final float BASE_TOP = 1.180f;
    private static final float BASE_GAP = 0.17999995f;
    private static final float BASE_BOTTOM = 1.740f;
    private static final float BASE_HEIGHT = 0.56f;
    private static final float BASE_U = 1.0f;
    private static final float BASE_MID = 1.46f;

    /** Name plate position and text scale. */
    private static final float NAME_V = 1.840f;
    private static final float NAME_SIZE = 0.012f;

    /** Bet stack size relative to the local seat scale. */
    private static final float CHIP_SIZE = 0.300f;
    private static final float BTN_GAP = 0.1f;

    /** Action buttons: band, height and gap. */
    private static final float BAND_ACTIONS = 0.862f;
    private static final float ACTION_H = 0.055f;
    private static final float ACTION_GAP = 0.16f;
    private static final float BAND_PILLS = 0.895f;

    /** Exit button band. */
    private static final float BAND_EXIT      = 0.865f;

    /** Phase pill anchor. */
    private static final float ECK_FREI_X = 0.125f;
    private static final float OBEN_FREI_Y = 0.058f;
    private static final float EXIT_H = 0.047f;

    private static final float BAND_ANNOUNCE = 0.700f;

    /** Result plate height as a fraction of the table height. */
    private static final float PLATE_H = 0.158f;

    private static final float FRAME_BAND = 0.042f;

    /** Volume of the casino music pool. */
    private static final float CASINO_MUSIC_VOLUME = 0.55F;

    /**
     * The per-seat accessors take a seat index, but only baseU varies with the seat, through
     * BlackjackLayout.perspective.
     */
    private static float baseTop(int seat) {
        return BASE_TOP;
    }

    private static float baseBottom(int seat) {
        return BASE_BOTTOM;
    }

    private static float baseMid(int seat) {
        return 1.4599999F;
    }

    private static float nameV(int seat) {
        return NAME_V;
    }

    /**
     * Base plate width in seat-quad units, scaled per seat by the layout's perspective factor.
     */
    private static float baseU(int seat) {
        return BASE_U * BlackjackLayout.perspective(seat);
    }

    /**
     * Transient red notice text; the empty string means nothing is shown.
     */
    private String message = "";
    /**
     * Starts at -10 so the three-second display window has long passed before any message is set.
     */
    private float messageAt = -10f;

    /**
     * Advances the screen clock, draws the table image, then either a connecting notice (no
     * snapshot) or the full table. The superclass call comes last, so whatever it draws lands on
     * top of the table.
     */
    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        long now = System.nanoTime();
        // Delta is clamped to 0.1 seconds: after a 250 ms stall the clock advances only 0.1, so
        // flights resume smoothly instead of jumping to the end.
        lastDelta = Math.min(0.1f, (now - lastFrameNanos) / 1e9f);
        lastFrameNanos = now;
        screenTime += lastDelta;
        m_280273_(graphics);
        float s = scale();
        // The table keeps its design aspect ratio and is centred; for example, with f_96543_ of
        // 800 and pw of 600, px is 100.
        float pw = BlackjackLayout.DESIGN_W * s;
        float ph = BlackjackLayout.DESIGN_H * s;
        float px = (f_96543_ - pw) / 2f;
        float py = (f_96544_ - ph) / 2f;
        // Called with the false flag every frame, while screen setup uses true.
        ShopMusic.playRandom(ShopScreen.casinoMusicPool(), CASINO_MUSIC_VOLUME, false);
        BlackjackAmbience.start(0.55F);
        UiRender.scrim(graphics, f_96543_, f_96544_, 0.9F);
        drawTable(graphics, px, py, pw, ph);
        // Without a snapshot, only the frame and a connecting announcement are drawn, and nothing
        // below may touch state.
        if (state == null) {
            BlackjackArt.frameAround(graphics, px, py, pw, ph, 1.0F);
            BlackjackUi.announcement(graphics, key("connecting"), "", px + pw / 2f, py + ph / 2f, s,
                BlackjackUi.Tone.NAVY_TONE, 1.0F);
            super.m_88315_(graphics, mouseX, mouseY, partialTick);
            return;
        }
        // New cards must be scheduled before sounds are checked, so a card scheduled at the
        // current time sounds in the same frame; new chips are noted before seats draw their
        // stacks.
        noteNewCards();
        playCardSounds();
        noteNewChips();
        drawDealer(graphics, px, py, pw, ph, s);
        // drawSeat indexes state.seats() directly, so the snapshot must hold at least
        // BlackjackTable.SEATS entries.
        for (int seat = 0; seat < BlackjackTable.SEATS; seat++) {
            drawSeat(graphics, seat, px, py, pw, ph, s, mouseX, mouseY);
        }
        drawControls(graphics, px, py, pw, ph, s, mouseX, mouseY);
        BlackjackArt.frameAround(graphics, px, py, pw, ph, 1.0F);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * An opaque black rectangle goes under the table texture, so transparent parts of the image
     * blend against black and not against the scrim.
     */
    private void drawTable(GuiGraphics graphics, float px, float py, float pw, float ph) {
        UiRender.roundedRect(graphics, px, py, pw, ph, 0f, 0xFF000000);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        graphics.m_280411_(BlackjackLayout.TABLE, Math.round(px), Math.round(py), Math.round(pw), Math.round(ph),
            0f, 0f, BlackjackLayout.IMAGE_W, BlackjackLayout.IMAGE_H, BlackjackLayout.IMAGE_W, BlackjackLayout.IMAGE_H);
        graphics.m_280262_();
    }

    /** Plays the card sound once per card when its flight starts. */
    private void playCardSounds() {
        // A card sounds once its scheduled start is reached; cards staggered into the future stay
        // silent until their turn comes.
        for (Map.Entry<String, Float> e : dealtAt.entrySet()) {
            if (sounded.contains(e.getKey()) || screenTime < e.getValue()) {
                continue;
            }
            sounded.add(e.getKey());
            PokerSounds.card();
        }
    }

    /** Schedules a staggered flight start for every card not seen before. */
    private void noteNewCards() {
        // order counts only cards added in this call, so a batch of three new cards gets starts at
        // now, now+0.34 and now+0.68, while cards already known keep their times.
        int order = 0;
        for (int i = 0; i < state.dealerCards().size(); i++) {
            if (dealtAt.putIfAbsent("d" + i, screenTime + order * CARD_STAGGER) == null) {
                order++;
            }
        }
        // The face-down hole card has no id in dealerCards, so it is scheduled under the next free
        // dealer index, the same slot drawDealer uses for it.
        if (state.holeCardHidden() && !state.dealerCards().isEmpty()
            && dealtAt.putIfAbsent("d" + state.dealerCards().size(), screenTime + order * CARD_STAGGER) == null) {
            order++;
        }
        for (int seat = 0; seat < state.seats().size(); seat++) {
            ClientboundBlackjackPacket.SeatView sv = state.seats().get(seat);
            if (!sv.present()) {
                continue;
            }
            for (int h = 0; h < sv.hands().size(); h++) {
                ClientboundBlackjackPacket.HandView hv = sv.hands().get(h);
                for (int c = 0; c < hv.cards().size(); c++) {
                    String k = "s" + seat + "-" + h + "-" + c;
                    if (dealtAt.putIfAbsent(k, screenTime + order * CARD_STAGGER) == null) {
                        order++;
                    }
                }
            }
        }
    }

    /**
     * Restarts the chip slide whenever a seat's bet changes to a positive value; a drop to 0 is
     * still recorded, so a later bet animates again.
     */
    private void noteNewChips() {
        for (int seat = 0; seat < state.seats().size(); seat++) {
            ClientboundBlackjackPacket.SeatView sv = state.seats().get(seat);
            if (!sv.present()) {
                continue;
            }
            long bet = betOf(seat);
            Long before = lastBet.get(seat);
            if (before == null || before != bet) {
                lastBet.put(seat, bet);
                if (bet > 0) {
                    chipAt.put(seat, screenTime);
                }
            }
        }
    }

    /** The whole seat bet: open pending bet, or the hands already running. */
    private long betOf(int seat) {
        ClientboundBlackjackPacket.SeatView sv = state.seats().get(seat);
        if (!sv.present()) {
            return 0;
        }
        if (sv.pendingBet() > 0) {
            return sv.pendingBet();
        }
        long sum = 0;
        for (ClientboundBlackjackPacket.HandView h : sv.hands()) {
            sum += h.bet();
        }
        return sum;
    }

    /**
     * Flight progress from 0 to 1 over CARD_FLIGHT seconds; an unknown key returns 1, so the card
     * is drawn in place, and a start in the future returns 0, so the card waits at the shoe. At
     * 0.31 s after start the result is 0.5.
     */
    private float flight(String key) {
        Float start = dealtAt.get(key);
        if (start == null) {
            return 1f;
        }
        return Math.max(0f, Math.min(1f, (screenTime - start) / CARD_FLIGHT));
    }

    /**
     * Cubic ease-out: 1 - (1-t)^3, so t of 0.5 gives 0.875 and motion slows near the end.
     */
    private static float ease(float t) {
        float u = 1f - t;
        return 1f - u * u * u;
    }

    /** Pushes the pose and rotates it around a point; the caller pops it. */
    private void rotateAround(GuiGraphics graphics, float cx, float cy, float degrees) {
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(cx, cy, 0f);
        graphics.m_280168_().m_252781_(Axis.f_252403_.m_252977_(degrees));
        graphics.m_280168_().m_252880_(-cx, -cy, 0f);
    }

    /** Hole card reveal progress: 0 just revealed, 1 when finished or no reveal is running. */
    private float holeFlip() {
        if (holeRevealedAt < 0) {
            return 1f;
        }
        float age = screenTime - holeRevealedAt;
        if (age >= FLIP_SECONDS) {
            return 1f;
        }
        return Math.max(0f, age / FLIP_SECONDS);
    }

    /** Dealer cards flying in from the shoe, the hole card flip and the dealer total. */
    private void drawDealer(GuiGraphics graphics, float px, float py, float pw, float ph, float s) {
        float cardH = ph * 0.115f;
        float cardW = CardArt.widthAt(cardH);
        float cx = px + BlackjackLayout.DEALER[0] * pw;
        float cy = py + BlackjackLayout.DEALER[1] * ph;
        float shoeX = BlackjackLayout.shoeX(px, pw);
        float shoeY = BlackjackLayout.shoeY(py, ph);

        int shown = state.dealerCards().size();
        // The hidden hole card adds one slot only when at least one face-up card exists; with two
        // visible cards and a hidden hole, total is 3.
        int total = shown + (state.holeCardHidden() && shown > 0 ? 1 : 0);
        if (total == 0) {
            return;
        }
        /* Dealer cards overlap, 0.42 card widths apart. */
        float spread = cardW * 0.42f;
        // Centres the row: with 3 cards, left is one spread to the left of cx and the last card is
        // one spread to the right.
        float left = cx - (total - 1) * spread / 2f;
        for (int i = 0; i < total; i++) {
            boolean hidden = state.holeCardHidden() && i == shown;
            // Id -1 draws the card back.
            int id = hidden ? -1 : state.dealerCards().get(i);
            float t = ease(flight("d" + i));
            float tx = left + i * spread;
            // Each card moves on a straight line from the shoe to its slot, driven by the eased
            // flight progress.
            float x = shoeX + (tx - shoeX) * t;
            float y = shoeY + (cy - shoeY) * t;
            /* The hole card narrows to an edge and widens again; the face replaces the back at the midpoint. */
            boolean isHole = i == 1;
            float flip = isHole ? holeFlip() : 1f;
            if (flip < 1f) {
                boolean showBack = flip < 0.5f;
                // squeeze goes 1 to 0 to 1 across the flip: at flip 0.25 it is 0.5 with the back
                // shown, and at 0.75 it is 0.5 with the face shown.
                float squeeze = Math.abs(flip * 2f - 1f);
                // Width is kept at least 1 so the card never collapses to zero at the flip
                // midpoint.
                float w = Math.max(1f, cardW * squeeze);
                CardArt.drawRaised(graphics, showBack ? -1 : id, x - w / 2f, y - cardH / 2f,
                    cardH, 1f, w, CardArt.Back.BLACKJACK);
            } else {
                CardArt.drawRaised(graphics, id, x - cardW / 2f, y - cardH / 2f, cardH, 1f,
                    CardArt.Back.BLACKJACK);
            }
        }
        if (shown > 0) {
            // While the hole card is hidden the total reads like "10+"; once revealed, a total
            // above 21 turns the badge red.
            String text = state.holeCardHidden() ? state.dealerTotal() + "+"
                : String.valueOf(state.dealerTotal());
            BlackjackUi.Tone tone = !state.holeCardHidden() && state.dealerTotal() > 21
                ? BlackjackUi.Tone.RED_TONE : BlackjackUi.Tone.NAVY_TONE;
            // The badge sits just right of the last card, 1.05 card widths past its centre.
            float badgeX = left + (total - 1) * spread + cardW * 1.05f;
            BlackjackUi.totalBadge(graphics, text, badgeX, cy, cardH * 0.52f, tone, 1.0F);
        }
    }

    /**
     * Seat positions come from a per-seat quad; u and v below are seat-quad coordinates that
     * FieldQuad maps to screen points, scales and angles.
     */
    private void drawSeat(GuiGraphics graphics, int seat, float px, float py, float pw, float ph, float s,
                          int mouseX, int mouseY) {
        ClientboundBlackjackPacket.SeatView sv = state.seats().get(seat);
        float[] q = BlackjackLayout.quad(seat, px, py, pw, ph);
        float[] m = FieldQuad.of(q);
        float[] p = new float[2];
        if (!sv.present()) {
            /* Empty seat: a locked slot while a round runs, an open-seat marker for spectators between rounds. */
            boolean laeuft = phaseOf() != BlackjackTable.Phase.BETTING
                && phaseOf() != BlackjackTable.Phase.SETTLED;
            float zeichen = BlackjackLayout.BOX_W * pw;
            float[] zp = new float[2];
            if (laeuft) {
                FieldQuad.map(m, 0.5F, baseMid(seat), zp);
                rotateAround(graphics, zp[0], zp[1], FieldQuad.angle(m, 0.5F, baseMid(seat)));
                BlackjackArt.draw(graphics, BlackjackArt.EMPTY_SLOT, BlackjackArt.EMPTY_W, BlackjackArt.EMPTY_H, zp[0], zp[1], zeichen * 0.42F, 0.92F);
                graphics.m_280168_().m_85849_();
            } else if (state.viewerSeat() < 0) {
                // The last draw argument pulses between 0.76 and 1.0.
                float pulse = 0.88F + 0.12F * (float) Math.sin(screenTime * 2.2);
                FieldQuad.map(m, 0.5F, 0.5F, zp);
                rotateAround(graphics, zp[0], zp[1], FieldQuad.angle(m, 0.5F, 0.5F));
                BlackjackArt.draw(graphics, BlackjackArt.SEAT_OPEN, BlackjackArt.OPEN_W, BlackjackArt.OPEN_H, zp[0], zp[1], zeichen * 0.62F, pulse);
                graphics.m_280168_().m_85849_();
            }
            return;
        }

        boolean mine = seat == state.viewerSeat();
        boolean turn = seat == state.turnSeat();

        /* Seat base plate. */
        FieldQuad.image(graphics, BlackjackArt.SEAT_BASE, m,
            0.5F - baseU(seat) / 2F, baseTop(seat), 0.5F + baseU(seat) / 2F, baseBottom(seat), 0.95F);

        /* The bet stack slides from the chip row onto the seat base. */
        long bet = betOf(seat);
        // No stack is drawn for a zero bet.
        if (bet > 0) {
            Float start = chipAt.get(seat);
            // Without a recorded slide start the stack is drawn already in place.
            float t = start == null ? 1f
                : Math.max(0f, Math.min(1f, (screenTime - start) / CHIP_SLIDE));
            float fromX = px + pw / 2f;
            float fromY = py + ph * BAND_CHIPS;
            float chipV = baseMid(seat);
            FieldQuad.map(m, 0.5F, chipV, p);
            float chipX = fromX + (p[0] - fromX) * ease(t);
            float chipY = fromY + (p[1] - fromY) * ease(t);
            float lokal = FieldQuad.scale(m, 0.5F, chipV);
            // The stack turns gradually from upright to the seat's angle as it slides, so it lands
            // matching the seat's tilt.
            rotateAround(graphics, chipX, chipY, FieldQuad.angle(m, 0.5F, chipV) * ease(t));
            BlackjackChips.drawStack(graphics, bet, chipX, chipY, lokal * CHIP_SIZE, 1.0F);
            // Pops the pose pushed by rotateAround.
            graphics.m_280168_().m_85849_();
        }

        /* Cards fly from the shoe and warp into the seat quad. */
        float shoeX = BlackjackLayout.shoeX(px, pw);
        float shoeY = BlackjackLayout.shoeY(py, ph);
        float[] ziel = new float[8];
        float[] jetzt = new float[8];
        for (int h = 0; h < sv.hands().size(); h++) {
            ClientboundBlackjackPacket.HandView hv = sv.hands().get(h);
            int anzahl = hv.cards().size();
            /* Split hands sit side by side around the seat centre. */
            float handOffset = (h - (sv.hands().size() - 1) / 2f) * CARD_U * 0.92F;
            for (int c = 0; c < anzahl; c++) {
                float t = ease(flight("s" + seat + "-" + h + "-" + c));
                // Cards in a hand are centred on the hand offset: with three cards and no split,
                // cu is 0.2, 0.5 and 0.8.
                float cu = 0.5F + handOffset + (c - (anzahl - 1) / 2f) * CARD_SPREAD;
                // Each later card sits 0.06 seat units higher, so the hand fans upward.
                float cv = 0.5F - c * 0.060f;
                FieldQuad.corners(m, cu - CARD_U / 2f, cv - CARD_V / 2f,
                    cu + CARD_U / 2f, cv + CARD_V / 2f, ziel);
                /* Flat card outline at the shoe where the flight starts. */
                float sh = ph * SHOE_CARD_H;
                float sw = CardArt.widthAt(sh);
                float[] anfang = {
                    shoeX - sw / 2f, shoeY - sh / 2f,
                    shoeX + sw / 2f, shoeY - sh / 2f,
                    shoeX + sw / 2f, shoeY + sh / 2f,
                    shoeX - sw / 2f, shoeY + sh / 2f,
                };
                // All four corners are interpolated linearly from the flat shoe outline to the
                // warped seat outline, so the card reshapes as it flies.
                for (int k = 0; k < 8; k++) {
                    jetzt[k] = anfang[k] + (ziel[k] - anfang[k]) * t;
                }
                FieldQuad.warp(graphics,
                    CardArt.texture(hv.cards().get(c), CardArt.Back.BLACKJACK), jetzt, 1.0F);
            }
            if (anzahl > 0) {
                boolean active = turn && h == sv.activeHand();
                // A natural blackjack reads "BJ" before any total check; a total above 21 shows
                // the translated bust text.
                String sum = hv.blackjack() ? "BJ"
                    : hv.total() > 21 ? key("bust") : String.valueOf(hv.total());
                BlackjackUi.Tone tone;
                // Tone priority: a settled outcome (0 or more) wins, then bust in red, then gold
                // for the hand whose turn it is, else navy.
                if (hv.outcome() >= 0) {
                    tone = toneForOutcome(hv.outcome());
                } else if (hv.total() > 21) {
                    tone = BlackjackUi.Tone.RED_TONE;
                } else if (active) {
                    tone = BlackjackUi.Tone.GOLD_TONE;
                } else {
                    tone = BlackjackUi.Tone.NAVY_TONE;
                }
                /* Hand total above the cards, scaled to the seat quad at that spot. */
                FieldQuad.map(m, 0.5F + handOffset, TOTAL_V, p);
                float lokal = FieldQuad.scale(m, 0.5F + handOffset, TOTAL_V);
                BlackjackUi.totalBadge(graphics, sum, p[0], p[1], lokal * 0.380F, tone, 1.0F);
            }
        }

        // The name plate sits below the base plate; its text scale never drops below 0.42 however
        // small the seat quad is.
        float nv = nameV(seat);
        FieldQuad.map(m, 0.5F, nv, p);
        float lokal = FieldQuad.scale(m, 0.5F, nv);
        float ns = Math.max(0.42F, lokal * NAME_SIZE);
        rotateAround(graphics, p[0], p[1], FieldQuad.angle(m, 0.5F, nv));
        PrismaFrame.centered(graphics, state.seats().get(seat).name(), p[0], p[1], ns,
            Theme.withAlpha(mine ? 0xFFF3DC8A : 0xFFCFC6AE, 0.95F));
        // Pops the pose pushed for the name plate rotation.
        graphics.m_280168_().m_85849_();
    }

    /**
     * Outcome codes 1, 2 and 3 give gold, green and navy; 0 and any other code fall through to
     * red.
     */
    private static BlackjackUi.Tone toneForOutcome(int outcome) {
        switch (outcome) {
            case 1: return BlackjackUi.Tone.GOLD_TONE;
            case 2: return BlackjackUi.Tone.GREEN_TONE;
            case 3: return BlackjackUi.Tone.NAVY_TONE;
            default: return BlackjackUi.Tone.RED_TONE;
        }
    }

    /**
     * Draws pills, timer, phase-specific buttons, the result, the transient message and the exit
     * button. Each block checks phase and viewerSeat on its own, so a spectator sees only the
     * pills, timer, message and exit.
     */
    private void drawControls(GuiGraphics graphics, float px, float py, float pw, float ph,
                               float s, int mouseX, int mouseY) {
        BlackjackTable.Phase phase = state.phaseEnum();
        float pillH = ph * 0.062f;
        float pillY = py + ph * BAND_PILLS;
        /* The info pills start just inside the frame corner. */
        float rahmenEcke = BlackjackArt.frameCornerInset(pw, ph);
        // The pill row starts a small margin inside the frame corner inset.
        float einzug = rahmenEcke + ph * 0.014f;
        float x = px + einzug;
        // infoPill returns its drawn width, which advances x so the bet pill follows the balance
        // pill with a gap.
        x += BlackjackUi.infoPill(graphics, key("balance"), Money.compact(state.balance()), x, pillY, pillH,
            BlackjackUi.Tone.NAVY_TONE, 1.0F)
            + ph * 0.018f;
        // Spectators show a total bet of 0.
        long myBet = state.viewerSeat() >= 0 ? betOf(state.viewerSeat()) : 0;
        BlackjackUi.infoPill(graphics, key("total_bet"), Money.compact(myBet), x, pillY, pillH,
            myBet > 0 ? BlackjackUi.Tone.GREEN_TONE : BlackjackUi.Tone.NAVY_TONE, 1.0F);

        // The phase key is the lowercase enum name, so PLAYER_TURNS reads "phase.player_turns".
        BlackjackUi.infoPill(graphics, key("phase"), key("phase." + phase.name().toLowerCase(Locale.ROOT)),
            px + pw * ECK_FREI_X, py + ph * OBEN_FREI_Y + pillH / 2f, pillH, BlackjackUi.Tone.NAVY_TONE, 1.0F);

        // The timer bar needs an occupied seat, ticks remaining and one of four phases.
        if (besetzt() && state.timerTicks() > 0
            && (phase == BlackjackTable.Phase.BETTING
                || phase == BlackjackTable.Phase.PLAYER_TURNS
                || phase == BlackjackTable.Phase.INSURANCE
                || phase == BlackjackTable.Phase.SETTLED)) {
            // Fill is ticks over timerSpan, with the span floored at 1 against division by zero;
            // the label rounds ticks up in steps of 20, so 21 ticks show 2 and 20 show 1.
            BlackjackUi.timerBar(graphics, px + pw / 2f, py + ph * BAND_COUNTDOWN, pw * 0.34f, ph * 0.014f, s,
                (float) state.timerTicks() / Math.max(1, state.timerSpan()), (state.timerTicks() + 19) / 20, 1.0F);
        }

        // A seated viewer sees the next-round button in SETTLED; its width of 0.24 table widths
        // matches the 0.120 half-width hit test in the click handler.
        if (phase == BlackjackTable.Phase.SETTLED && state.viewerSeat() >= 0) {
            ClientboundBlackjackPacket.SeatView me = state.seats().get(state.viewerSeat());
            BlackjackUi.readyButton(graphics, key("next_round"), key("next_round"),
                px + pw / 2f, py + ph * BAND_READY, pw * 0.24f, ph * 0.058f,
                false, 0, me.present(), mouseX, mouseY, screenTime, 1.0F);
        }

        if (phase == BlackjackTable.Phase.BETTING && state.viewerSeat() >= 0) {
            ClientboundBlackjackPacket.SeatView me = state.seats().get(state.viewerSeat());
            boolean hatEinsatz = me.present() && me.pendingBet() > 0;
            // Passes how many betting players are not yet ready; the button width of 0.21 matches
            // the 0.105 half-width hit test.
            BlackjackUi.readyButton(graphics, key("ready"), key("ready_waiting"),
                px + pw / 2f, py + ph * BAND_READY, pw * 0.21f, ph * 0.058f,
                me.present() && me.ready(), state.bettingCount() - state.readyCount(),
                hatEinsatz, mouseX, mouseY, screenTime, 1.0F);
        }

        if (phase == BlackjackTable.Phase.BETTING && state.viewerSeat() >= 0) {
            drawChipRow(graphics, px, py, pw, ph, mouseX, mouseY);
        }

        // Action buttons appear only for the seated viewer whose seat has the turn.
        if (phase == BlackjackTable.Phase.PLAYER_TURNS && state.turnSeat() == state.viewerSeat()
            && state.viewerSeat() >= 0) {
            drawActions(graphics, px, py, pw, ph, s, mouseX, mouseY);
        }

        if (phase == BlackjackTable.Phase.INSURANCE && state.viewerSeat() >= 0) {
            ClientboundBlackjackPacket.SeatView sv = state.seats().get(state.viewerSeat());
            // The insurance button appears only while the viewer has hands and no insurance
            // placed.
            if (sv.present() && sv.insurance() <= 0 && !sv.hands().isEmpty()) {
                float h = ph * ACTION_H;
                float w = BlackjackArt.widthAt(BlackjackArt.INS_W, BlackjackArt.INS_H, h);
                float cx = px + pw / 2f;
                float cy = py + ph * BAND_ACTIONS;
                // Hover test against the centred button box; a hovered button draws 6% larger.
                boolean drauf = Math.abs(mouseX - cx) < w / 2f && Math.abs(mouseY - cy) < h / 2f;
                BlackjackArt.draw(graphics, BlackjackArt.BTN_INSURANCE, BlackjackArt.INS_W, BlackjackArt.INS_H, cx, cy,
                    h * (drauf ? 1.06f : 1f), 1.0F);
            }
        }

        if (phase == BlackjackTable.Phase.SETTLED && state.viewerSeat() >= 0) {
            drawAnnouncement(graphics, px, py, pw, ph, s);
        }

        float age = screenTime - messageAt;
        if (!message.isEmpty() && age < 3f) {
            // Fully opaque for two seconds, then fading linearly: at age 2.5 the alpha is 0.5, and
            // after 3 it is not drawn.
            float a = age > 2f ? 1f - (age - 2f) : 1f;
            BlackjackUi.announcement(graphics, message, "", px + pw / 2f, py + ph * 0.075f,
                s * 0.7F, BlackjackUi.Tone.RED_TONE, a);
        }

        /* The exit button is hidden while a seated player's round is running. */
        if (!canLeave()) {
            return;
        }
        // Exit position uses the same formula as the click handler's hit test.
        ExitButton.render(graphics, "blackjack_exit", ExitButton.centredX(px, pw, ph * EXIT_H),
            py + ph * BAND_EXIT - ph * EXIT_H / 2f, ph * EXIT_H, mouseX, mouseY, lastDelta, 1.0F);
    }

    /** The viewer's settled result: a win or lose plate with the net amount, a badge on a push. */
    private void drawAnnouncement(GuiGraphics graphics, float px, float py, float pw, float ph,
                                  float s) {
        ClientboundBlackjackPacket.SeatView sv = state.seats().get(state.viewerSeat());
        if (!sv.present() || sv.hands().isEmpty()) {
            return;
        }
        // Net result counts insurance together with the hand bets; for example, bets of 100,
        // insurance of 50 and payouts of 200 give +50.
        long ein = sv.insurance();
        long aus = sv.insurancePayout();
        for (ClientboundBlackjackPacket.HandView h : sv.hands()) {
            ein += h.bet();
            aus += h.payout();
        }
        long netto = aus - ein;

        String head;
        BlackjackUi.Tone tone;
        if (netto > 0) {
            head = key("you_win");
            // A winning result turns gold when the first hand is a blackjack.
            tone = sv.hands().get(0).blackjack() ? BlackjackUi.Tone.GOLD_TONE : BlackjackUi.Tone.GREEN_TONE;
        } else if (netto == 0) {
            head = key("push");
            tone = BlackjackUi.Tone.NAVY_TONE;
        } else {
            head = key("you_lose");
            tone = BlackjackUi.Tone.RED_TONE;
        }
        // Amount carries an explicit sign, e.g. "+50" or "-100", and a push reads "0".
        String amount = netto == 0 ? "0"
            : (netto > 0 ? "+" : "-") + Money.compact(Math.abs(netto));
        // With no recorded settle time the plate draws at age 0, starting from its smallest size.
        float age = settledAt < 0 ? 0f : screenTime - settledAt;
        if (netto > 0) {
            tafel(graphics, BlackjackArt.WIN_PLATE, BlackjackArt.WIN_W, BlackjackArt.WIN_H, amount, px, py, pw, ph, s, age);
        } else if (netto < 0) {
            tafel(graphics, BlackjackArt.LOSE_PLATE, BlackjackArt.LOSE_W, BlackjackArt.LOSE_H, amount, px, py, pw, ph, s, age);
        } else {
            // The push badge sits at the same offset below the dealer row as the plates, plus a
            // further 0.079 table heights.
            BlackjackUi.resultBadge(graphics, head, amount, px + pw / 2f,
                py + ph * (BlackjackLayout.DEALER[1] + 0.0575f + 0.020f) + ph * 0.079f,
                s * 1.35f, tone, age, 1.0F);
        }
    }

    /** Result plate below the dealer cards that grows in, with the amount drawn on it. */
    private void tafel(GuiGraphics graphics, ResourceLocation textur, int texW, int texH,
                       String amount, float px, float py, float pw, float ph, float s,
                       float age) {
        // The plate grows from 86% to full size over 0.25 s; at age 0.125, grow is 0.5 and the
        // plate is 93% of PLATE_H.
        float grow = Math.min(1f, Math.max(0f, age / 0.250f));
        float plate = ph * PLATE_H * (0.86f + 0.14f * grow);
        float dealerUnten = BlackjackLayout.DEALER[1] + 0.0575f;
        float cx = px + pw / 2f;
        // The plate's top edge sits 0.02 table heights below the dealer card row, and cy is its
        // centre.
        float cy = py + ph * (dealerUnten + 0.020f) + plate / 2f;
        BlackjackArt.draw(graphics, textur, texW, texH, cx, cy, plate, 1.0F);

        // Text scale has a floor of 0.8 and shrinks with the plate during the grow-in.
        float ts = Math.max(0.8f, s * 1.9F) * (0.86f + 0.14f * grow);
        // The amount is placed 72% down the plate, shifted up by 4.5 text units to centre the
        // glyphs.
        float ty = cy - plate / 2f + plate * 0.72f;
        PrismaFrame.centered(graphics, amount, cx, ty - 4.5f * ts, ts, Theme.withAlpha(0xFFFFFFFF, 1.0F));
    }

    /**
     * Chip positions here must stay identical to the click handler's chip hit test, which
     * recomputes them.
     */
    private void drawChipRow(GuiGraphics graphics, float px, float py, float pw, float ph,
                              int mouseX, int mouseY) {
        float size = ph * CHIP_ROW_SIZE;
        float gap = size * 0.18f;
        int n = BlackjackChips.VALUE.length;
        // n chips with n-1 gaps; the row is centred horizontally on the table.
        float totalW = n * size + (n - 1) * gap;
        float left = px + (pw - totalW) / 2f;
        float cy = py + ph * BAND_CHIPS;
        for (int i = 0; i < n; i++) {
            float cx = left + i * (size + gap) + size / 2f;
            // A chip whose value exceeds the balance is passed as not affordable; the click
            // handler swallows clicks on such chips.
            BlackjackUi.chip(graphics, i, cx, cy, size, i == chipIndex,
                BlackjackChips.VALUE[i] <= state.balance(), mouseX, mouseY, 1.0F);
        }
        /* Undo and repeat buttons flank the chip row: undo is lit while a bet stands, repeat while none does. */
        long myBet = betOf(state.viewerSeat());
        float bh = size * 0.62f;
        float uw = BlackjackArt.widthAt(BlackjackArt.UNDO_W, BlackjackArt.UNDO_H, bh);
        float rw = BlackjackArt.widthAt(BlackjackArt.REPEAT_W, BlackjackArt.REPEAT_H, bh);
        // Undo sits 0.10 chip sizes left of the first chip, and repeat the same distance right of
        // the last; the click handler uses the same offsets.
        BlackjackArt.draw(graphics, BlackjackArt.BTN_UNDO, BlackjackArt.UNDO_W, BlackjackArt.UNDO_H, left - size * 0.10f - uw / 2f, cy, bh,
            myBet > 0 ? 1.0F : 0.40F);
        BlackjackArt.draw(graphics, BlackjackArt.BTN_REPEAT, BlackjackArt.REPEAT_W, BlackjackArt.REPEAT_H,
            left + totalW + size * 0.10f + rw / 2f, cy, bh,
            myBet <= 0 ? 1.0F : 0.40F);
    }

    /**
     * Button widths follow each texture's aspect ratio at height h, and the click handler repeats
     * this layout exactly.
     */
    private void drawActions(GuiGraphics graphics, float px, float py, float pw, float ph, float s,
                              int mouseX, int mouseY) {
        float h = ph * ACTION_H;
        float cy = py + ph * BAND_ACTIONS;
        float gap = h * ACTION_GAP;
        // Starting at minus one gap means four buttons add only three gaps between them.
        float totalW = -gap;
        for (int i = 0; i < 4; i++) {
            totalW += BlackjackArt.widthAt(BlackjackArt.ACTION_W[i], BlackjackArt.ACTION_H[i], h) + gap;
        }
        float x = px + (pw - totalW) / 2f;
        for (int i = 0; i < 4; i++) {
            float w = BlackjackArt.widthAt(BlackjackArt.ACTION_W[i], BlackjackArt.ACTION_H[i], h);
            boolean erlaubt = actionAllowed(i);
            boolean drauf = mouseX >= x && mouseX < x + w && Math.abs(mouseY - cy) < h / 2f;
            // Only allowed buttons grow on hover; blocked ones are dimmed to 0.38.
            float gross = erlaubt && drauf ? 1.06f : 1f;
            BlackjackArt.draw(graphics, BlackjackArt.ACTION_TEX[i], BlackjackArt.ACTION_W[i],
                BlackjackArt.ACTION_H[i], x + w / 2f, cy, h * gross, erlaubt ? 1.0F : 0.38F);
            x += w + gap;
        }
    }

    /** Action order as the band draws it. */
    private static BlackjackButton.Kind[] actionKinds() {
        // Same index order as actionAllowed and the click handler's action array.
        return new BlackjackButton.Kind[] {
            BlackjackButton.Kind.HIT, BlackjackButton.Kind.STAND,
            BlackjackButton.Kind.DOUBLE, BlackjackButton.Kind.SPLIT,
        };
    }

    /** Whether the viewer's active hand may hit, stand, double or split. */
    private boolean actionAllowed(int index) {
        // Returns false for spectators and when activeHand is outside the hand list.
        if (state.viewerSeat() < 0) {
            return false;
        }
        ClientboundBlackjackPacket.SeatView sv = state.seats().get(state.viewerSeat());
        if (!sv.present() || sv.activeHand() >= sv.hands().size()) {
            return false;
        }
        ClientboundBlackjackPacket.HandView hv = sv.hands().get(sv.activeHand());
        switch (index) {
            case 0: // hit
            case 1: // stand
                return true;
            case 2: // double
                // Double needs exactly two cards, a hand not already doubled, and a balance
                // covering the hand's bet again.
                return hv.cards().size() == 2 && !hv.doubled() && state.balance() >= hv.bet();
            case 3: // split
                // Split also needs fewer than four hands and two cards of equal value as
                // BlackjackHand.valueOf scores them.
                return hv.cards().size() == 2 && sv.hands().size() < 4
                    && state.balance() >= hv.bet()
                    && sameValue(hv.cards().get(0), hv.cards().get(1));
            default:
                return false;
        }
    }

    private static boolean sameValue(int idA, int idB) {
        return BlackjackHand.valueOf(Card.of(idA)) == BlackjackHand.valueOf(Card.of(idB));
    }

    /**
     * Only button 0 with a snapshot is handled here; checks run in a fixed order (exit, seating,
     * betting, next round, insurance, actions), and the first hit consumes the click.
     */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (button != 0 || state == null) {
            return super.m_6375_(mouseX, mouseY, button);
        }
        float s = scale();
        float pw = BlackjackLayout.DESIGN_W * s;
        float ph = BlackjackLayout.DESIGN_H * s;
        float px = (f_96543_ - pw) / 2f;
        float py = (f_96544_ - ph) / 2f;
        BlackjackTable.Phase phase = state.phaseEnum();

        // The exit hit box exists only when leaving is allowed, matching when the button is drawn.
        if (canLeave()) {
            float exitH = ph * EXIT_H;
            float exitX = ExitButton.centredX(px, pw, exitH);
            float exitY = py + ph * BAND_EXIT - exitH / 2f;
            if (mouseX >= exitX && mouseX < exitX + ExitButton.widthAt(exitH)
                && mouseY >= exitY && mouseY < exitY + exitH) {
                click();
                m_7379_();
                return true;
            }
        }

        if (state.viewerSeat() < 0) {
            // Spectators take a seat by clicking an empty seat's box.
            float boxW = BlackjackLayout.BOX_W * pw * 0.92F;
            float boxH = boxW * 0.52F;
            for (int seat = 0; seat < BlackjackTable.SEATS; seat++) {
                if (!state.seats().get(seat).present()) {
                    float bx = BlackjackLayout.boxX(seat, px, pw);
                    float by = BlackjackLayout.boxY(seat, py, ph);
                    if (Math.abs(mouseX - bx) < boxW / 2f && Math.abs(mouseY - by) < boxH / 2f) {
                        send(ServerboundBlackjackActionPacket.Action.SIT, seat);
                        return true;
                    }
                }
            }
            return super.m_6375_(mouseX, mouseY, button);
        }

        // Inside the betting branch a click that misses every target falls through to the later
        // checks and finally to the superclass.
        if (phase == BlackjackTable.Phase.BETTING) {
            // Same layout as drawChipRow.
            float size = ph * CHIP_ROW_SIZE;
            float gap = size * 0.18f;
            int n = BlackjackChips.VALUE.length;
            float totalW = n * size + (n - 1) * gap;
            float left = px + (pw - totalW) / 2f;
            float cy = py + ph * BAND_CHIPS;

            // Ready button above the chip row.
            ClientboundBlackjackPacket.SeatView me = state.seats().get(state.viewerSeat());
            // The ready click needs a pending bet and no ready flag yet; its box is the drawn
            // button's half-width and half-height.
            if (me.present() && me.pendingBet() > 0 && !me.ready()
                && Math.abs(mouseX - (px + pw / 2f)) < pw * 0.105f
                && Math.abs(mouseY - (py + ph * BAND_READY)) < ph * 0.029f) {
                send(ServerboundBlackjackActionPacket.Action.READY, 0L);
                return true;
            }

            for (int i = 0; i < n; i++) {
                float cx = left + i * (size + gap) + size / 2f;
                if (Math.abs(mouseX - cx) < size / 2f && Math.abs(mouseY - cy) < size / 2f) {
                    // A dimmed chip the balance cannot cover swallows the click (see BlackjackUi.chip).
                    if (BlackjackChips.VALUE[i] > state.balance()) {
                        return true;
                    }
                    // Remembering the chip lets a later click on the own betting box repeat it.
                    chipIndex = i;
                    send(ServerboundBlackjackActionPacket.Action.BET, BlackjackChips.VALUE[i]);
                    return true;
                }
            }
            float bh = size * 0.62f;
            float uw = BlackjackArt.widthAt(BlackjackArt.UNDO_W, BlackjackArt.UNDO_H, bh);
            float rw = BlackjackArt.widthAt(BlackjackArt.REPEAT_W, BlackjackArt.REPEAT_H, bh);
            float ux = left - size * 0.10f - uw / 2f;
            float rx = left + totalW + size * 0.10f + rw / 2f;
            if (Math.abs(mouseX - ux) < uw / 2f && Math.abs(mouseY - cy) < bh / 2f) {
                send(ServerboundBlackjackActionPacket.Action.UNDO_CHIP, 0L);
                return true;
            }
            if (Math.abs(mouseX - rx) < rw / 2f && Math.abs(mouseY - cy) < bh / 2f) {
                send(ServerboundBlackjackActionPacket.Action.REPEAT_BET, 0L);
                return true;
            }
            /* A click on the own betting box bets the selected chip again. */
            float bx = BlackjackLayout.boxX(state.viewerSeat(), px, pw);
            float by = BlackjackLayout.boxY(state.viewerSeat(), py, ph);
            float br = BlackjackLayout.BOX_W * pw * 0.55f;
            if (Math.abs(mouseX - bx) < br && Math.abs(mouseY - by) < br) {
                send(ServerboundBlackjackActionPacket.Action.BET, BlackjackChips.VALUE[chipIndex]);
                return true;
            }
        }

        // The next-round hit test runs without checking viewerSeat here, because spectators
        // already returned above.
        if (phase == BlackjackTable.Phase.SETTLED
            && Math.abs(mouseX - (px + pw / 2f)) < pw * 0.120f
            && Math.abs(mouseY - (py + ph * BAND_READY)) < ph * 0.029f) {
            send(ServerboundBlackjackActionPacket.Action.READY, 0L);
            return true;
        }

        // Insurance is hit-tested whenever the phase is INSURANCE, using the centred box the
        // button is drawn in.
        if (phase == BlackjackTable.Phase.INSURANCE) {
            float bh = ph * ACTION_H;
            float bw = BlackjackArt.widthAt(BlackjackArt.INS_W, BlackjackArt.INS_H, bh);
            if (Math.abs(mouseX - (px + pw / 2f)) < bw / 2f
                && Math.abs(mouseY - (py + ph * BAND_ACTIONS)) < bh / 2f) {
                send(ServerboundBlackjackActionPacket.Action.INSURANCE, 0L);
                return true;
            }
        }

        if (phase == BlackjackTable.Phase.PLAYER_TURNS
            && state.turnSeat() == state.viewerSeat()) {
            float h = ph * ACTION_H;
            float cy = py + ph * BAND_ACTIONS;
            float gap = h * ACTION_GAP;
            ServerboundBlackjackActionPacket.Action[] actions = {
                ServerboundBlackjackActionPacket.Action.HIT,
                ServerboundBlackjackActionPacket.Action.STAND,
                ServerboundBlackjackActionPacket.Action.DOUBLE,
                ServerboundBlackjackActionPacket.Action.SPLIT,
            };
            // Same width sum and centring as drawActions, so hit boxes line up with the drawn
            // buttons.
            float totalW = -gap;
            for (int i = 0; i < 4; i++) {
                totalW += BlackjackArt.widthAt(BlackjackArt.ACTION_W[i], BlackjackArt.ACTION_H[i], h) + gap;
            }
            float x = px + (pw - totalW) / 2f;
            for (int i = 0; i < 4; i++) {
                float w = BlackjackArt.widthAt(BlackjackArt.ACTION_W[i], BlackjackArt.ACTION_H[i], h);
                // Horizontal test is half-open from the button's left edge; vertical is against
                // half the height.
                if (mouseX >= x && mouseX < x + w && Math.abs(mouseY - cy) < h / 2f) {
                    /* All four actions stay visible; a click on a blocked one does nothing. */
                    if (actionAllowed(i)) {
                        send(actions[i], 0L);
                    } else {
                        clickIgnored();
                    }
                    return true;
                }
                x += w + gap;
            }
        }

        return super.m_6375_(mouseX, mouseY, button);
    }

    public boolean m_6913_() {
        // Esc only closes the screen when leaving is allowed.
        return canLeave();
    }

    /**
     * Ambience stops before the leave check, so it stops even when the screen stays open.
     */
    @Override
    public void m_7379_() {
        BlackjackAmbience.stop();
        if (!canLeave()) {
            return;
        }
        // A seated viewer sends LEAVE before the parent screen is restored; spectators just
        // return.
        if (state != null && state.viewerSeat() >= 0) {
            send(ServerboundBlackjackActionPacket.Action.LEAVE, 0L);
        }
        // Music restarts with the true flag as the parent screen is handed back.
        ShopMusic.playRandom(ShopScreen.casinoMusicPool(), CASINO_MUSIC_VOLUME, true);
        f_96541_.m_91152_(parent);
    }

    public boolean m_7043_() {
        return false;
    }
}

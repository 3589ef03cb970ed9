package com.evtano.client.gui;

import com.evtano.ModSounds;
import com.evtano.EvtaNo;
import com.evtano.client.ClientShopState;
import com.evtano.client.ShopMusic;
import com.evtano.economy.RaceManager;
import com.evtano.network.ShopNetwork;
import com.evtano.network.packet.ClientboundRaceResultPacket;
import com.evtano.network.packet.ServerboundRaceBetPacket;
import com.evtano.race.RaceHorse;
import com.evtano.race.RaceSimulator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

/**
 * The race itself.
 *
 * <p>Everything is laid out on a fixed design canvas that is scaled down to fit
 * the window: the track, the form board, the stake controls and the ticket.
 */
public class HorseRaceScreen extends Screen {

    private static final float DESIGN_W = 900;

    /** Headroom above the crest. */
    private static final float HEADER_TOP = 12;
    private static final float DESIGN_H = 600;

    private static final float RAIL_H = 3;
    /** Runners are drawn larger than their lane is tall, so they read as animals. */
    private static final float RUNNER_SHARE = 1.15f;
    private static final float GATE_W = 14;
    private static final float FINISH_INSET = 16;
    private static final float FINISH_W = 6;

    /** Horizontal padding inside a plaque. */
    private static final float PLAQUE_PAD = 7;
    private static final float PLAQUE_PAD_Y = 4;
    /** The rows of the winnings plaque sit close, they belong together. */
    private static final float PLAQUE_LINE_GAP = 2.5f;
    private static final float PLAQUE_ICON = 12;
    private static final float PLAQUE_ICON_GAP = 6;
    private static final float PLAQUE_GAP = 16;
    private static final float PLAQUE_MIN_W = 92;

    /** The headline a selection announces itself with — the screen's subject. */
    private static final float PREVIEW_HEAD_SCALE = 1.05f;
    /** The figure that backs it, beneath and smaller. */
    private static final float PREVIEW_DETAIL_SCALE = 0.92f;
    private static final float PREVIEW_LINE_GAP = 3;
    /** Room for the two lines plus the gap between them and their breathing. */
    private static final float PAYOUT_H = 38;

    /** How close the arena may reach to the exit, in reference pixels. */
    private static final float EXIT_CLEARANCE = 10;

    private static final float ARENA_GAP = 4;

    // The strip under the track lists the running order.
    private static final float STANDINGS_H = 16;
    private static final float STANDINGS_GAP = 3;

    private static final float SECTION_LABEL_H = 11;

    /** Runner cards on the form board. */
    private static final float CARD_H = 60;
    private static final float CARD_GAP = 6;
    private static final float BOARD_GAP = 5;
    private static final float CONTROLS_GAP = 4;
    /** The line that reports the race as it runs. */
    private static final float COMMENTARY_H = 12;

    /** Text scales of a plaque's label and value rows. */
    private static final float LABEL_SCALE = 0.85f;
    private static final float VALUE_SCALE = 1.1f;

    private static final float PANEL_MARGIN = 20;
    private static final float PANEL_PAD = 14;

    /**
     * What the layout needs beneath the arena, in reference pixels. The exit
     * stands apart beneath this and is never counted into it.
     */
    private static final float ARENA_BELOW = 270;

    /** Smallest and largest arena height, in reference pixels. */
    private static final float ARENA_MIN = 182;
    private static final float ARENA_MAX = 300;

    /** Share of the arena given to the stands. */
    private static final float STANDS_SHARE = 0.16f;
    private static final float STANDS_MIN = 20;

    /** Spectators in the stands. */
    private static final int CROWD_SIZE = 150;
    /** Lights strung along the upper rail of the stands. */
    private static final int STAND_LIGHTS = 40;
    /** Seconds separating one light's peak from the next, so they run left to right. */
    private static final float LIGHT_STAGGER = 0.06f;
    private static final int CROWD_COLORS[] = {
            0xFF8D5A3C, 0xFF5C4A6E, 0xFF3E5A6E, 0xFF6E5C3A, 0xFF7A3A3A,
            0xFF4A6E50, 0xFF6E4A6A
    };

    private static final int EMBER_COUNT = 18;
    private static final float[] FURLONGS = { 0.25f, 0.5f, 0.75f };

    /** Seconds after the last runner is home before the bet is settled. */
    private static final float RESULT_DELAY = 1.2f;

    // Spectacle cadences, in seconds.
    private static final float DUST_LIFE = 0.5f;
    private static final float DUST_INTERVAL = 0.192f;
    private static final float STANDINGS_INTERVAL = 0.16000001f;
    private static final float RUNIN_INTERVAL = 0.8f;
    /** Past this fraction of the race the commentary reports the stretch run. */
    private static final float RUNIN_FROM = 0.72f;
    /** Track distance between leader and second below which the finish is called neck and neck. */
    private static final float NECK_AND_NECK = 18f;
    private static final float REFUSAL_SECONDS = 4f;

    /** The dust hangs over the field, so it stays faint. */
    private static final float DUST_LAYER_ALPHA = 0.16f;

    /** Volume of the casino music. */
    private static final float CASINO_MUSIC_VOLUME = 0.55f;

    /** How long the result is read before the screen gives the room back. */
    private static final float EJECT_DELAY = 3.5f;

    /** Volume of the race music. */
    private static final float RACE_MUSIC_VOLUME = 0.7f;

    private final Screen parent;
    private final Random random = new Random();

    private enum Phase { BETTING, WAITING, RUNNING, FINISHED }

    private Phase phase = Phase.BETTING;
    private int selectedLane = -1;
    private int stakeIndex = 1;

    private RaceSimulator.RaceResult race;
    private ClientboundRaceResultPacket outcome;
    private float raceTime;
    private float fieldTime;
    private Component commentary;

    /** Set when a stake was refused; the cause is shown instead of the commentary. */
    private Component refusal;
    private float refusalAge;

    // -- spectacle state --
    private int lastLeader = -1;
    private float lastStandingsAt;
    private float lastRunInAt;
    private float lastDustAt;
    private long lastWin = -1L;
    /** Seconds until the screen leaves on its own; negative means it never will. */
    private float ejectIn = -1;

    private final List<Dust> dust = new ArrayList<>();
    private final List<Head> crowd = new ArrayList<>();
    private final List<Ember> embers = new ArrayList<>();

    private long lastFrameNanos;
    private float screenTime;
    private final List<Hitbox> hitboxes = new ArrayList<>();
    /**
     * The flag is static, so the overflow warning is logged once per game session, not once per
     * screen.
     */
    private static boolean overflowReported;

    private record Hitbox(String action, float x, float y, float w, float h) {
        boolean contains(double mx, double my) {
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }
    }

    public HorseRaceScreen(Screen parent) {
        super(Component.m_237115_("gui.evtano.race.title"));
        this.parent = parent;
    }

    @Override
    protected void m_7856_() {
        // The screen opens on the casino music; the race music starts with the race.
        ShopMusic.playRandom(ShopScreen.casinoMusicPool(), CASINO_MUSIC_VOLUME, true);
        crowd.clear();
        for (int i = 0; i < CROWD_SIZE; i++) {
            crowd.add(new Head(random.nextFloat(), random.nextFloat(),
                    CROWD_COLORS[random.nextInt(CROWD_COLORS.length)],
                    random.nextFloat() * 1.6f, random.nextInt(9)));
        }
        embers.clear();
        for (int i = 0; i < EMBER_COUNT; i++) embers.add(new Ember(random, f_96543_, f_96544_));
        commentary = null;
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    private float scale() {
        // The canvas only shrinks, never grows: the scale is capped at 1 and leaves 12 px at each
        // side and 8 px at top and bottom. For example, an 800x500 window gives min(776/900,
        // 484/600), about 0.806.
        return Math.min(Math.min(f_96543_ - 24, DESIGN_W) / DESIGN_W, Math.min(f_96544_ - 16, DESIGN_H) / DESIGN_H);
    }

    private float frameDelta() {
        long now = System.nanoTime();
        // The first frame only records the clock. Later deltas are capped at 0.1 s, so a stall
        // does not jump the race or the particles ahead.
        if (lastFrameNanos == 0L) { lastFrameNanos = now; return 0; }
        float delta = (now - lastFrameNanos) / 1_000_000_000f;
        lastFrameNanos = now;
        return Math.min(delta, 0.1f);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        float delta = frameDelta();
        screenTime += delta;
        PrismaFrame.beginFrame();
        hitboxes.clear();

        // The music is requested every frame so it follows the phase.
        if (phase == Phase.RUNNING) {
            ShopMusic.playRandom(List.of(ModSounds.RACE_MUSIC.get()), RACE_MUSIC_VOLUME, false);
        } else {
            ShopMusic.playRandom(ShopScreen.casinoMusicPool(), CASINO_MUSIC_VOLUME, false);
        }
        // The state advances before layout, so a phase change shows up in this same frame.
        advance(delta);

        float s = scale();
        float pw = DESIGN_W * s;
        float ph = DESIGN_H * s;
        float px = (f_96543_ - pw) / 2f;
        float py = (f_96544_ - ph) / 2f;

        UiRender.scrim(graphics, f_96543_, f_96544_, 0.85f);
        renderFrame(graphics, px, py, pw, ph, s, delta);

        UiRender.clipped(graphics, px, py, pw, ph, () -> {
            float cursor = py + HEADER_TOP * s;
            cursor = renderCrest(graphics, px, cursor, pw, s);
            cursor = renderHero(graphics, px, cursor, pw, s);

            // One panel frames the track, the form board and the controls.
            float panelX = px + PANEL_MARGIN * s;
            float panelW = pw - 2 * PANEL_MARGIN * s;
            float contentX = panelX + PANEL_PAD * s;
            float contentW = panelW - 2 * PANEL_PAD * s;
            float panelTop = cursor;
            cursor += 10 * s;

            cursor = renderSectionLabel(graphics, contentX, cursor, contentW, s,
                    Component.m_237115_("gui.evtano.race.section.track"));
            cursor = renderArena(graphics, contentX, cursor, contentW, s,
                    arenaHeight(py, ph, cursor, s));

            // The running order sits on the boundary between the track and the board.
            cursor = renderStandings(graphics, contentX, cursor, contentW, s);

            cursor = renderSectionLabel(graphics, contentX, cursor, contentW, s,
                    Component.m_237115_("gui.evtano.race.section.form"));
            cursor = renderBoard(graphics, contentX, cursor, contentW, s, mouseX, mouseY);

            cursor = renderControls(graphics, contentX, cursor, contentW, s, mouseX, mouseY, delta);
            cursor = renderCommentary(graphics, contentX, cursor, contentW, s);

            // The band that answers the ticket: plaques at the sides, and the
            // preview or the result centred between them.
            float band = cursor;
            float middle = renderBottomRow(graphics, px, py, band, pw, ph, s);
            // The preview and the result share the band between the two plaques, so their width is
            // the content width minus the inset on each side.
            cursor = renderPayoutPreview(
                    graphics, middle, band, contentW - (middle - contentX) * 2, s);
            // The preview hides itself in FINISHED and the result only draws in FINISHED, so at
            // most one of them fills the band.
            renderResult(graphics, middle, band, contentW - (middle - contentX) * 2, s);
            cursor += 10 * s;

            renderPanelBorder(graphics, panelX, panelTop, panelW, cursor - panelTop, s);
            renderFooter(graphics, px, py, pw, ph, s, mouseX, mouseY, delta);

            // 26 reference pixels are added below the last drawn row to compare the layout against
            // the canvas height.
            float used = cursor - py + 26 * s;
            reportOverflow(used, ph, s);
        });
    }

    private void reportOverflow(float used, float available, float s) {
        // A layout that outgrows the canvas is logged once rather than passing silently.
        if (overflowReported || used <= available) return;
        overflowReported = true;
        EvtaNo.LOGGER.warn(
                "VegasCraft: the race layout needs {} reference pixels but the panel is {}. "
                        + "The bottom {} are being clipped away.",
                Math.round(used / s), Math.round(available / s), Math.round((used - available) / s));
    }

    private void renderFrame(GuiGraphics graphics, float x, float y, float w, float h, float s, float delta) {
        UiRender.shadow(graphics, x, y, w, h, 0, 14, Theme.withAlpha(0xFF000000, 0.7f));
        UiRender.roundedRectGradient(graphics, x, y, w, h, 0, 0xFF170D08, 0xFF050302);
        UiRender.roundedRectOutline(graphics, x, y, w, h, 0, 1.5f * s, 0xFF6E4C1E);

        // A soft spotlight above the crest keeps the hero readable over the dust.
        UiRender.glow(graphics, x + w * 0.15f, y, w * 0.7f, h * 0.28f, 0,
                20 * s, 0xFFFFB457, 0.10f);

        // The arena dust: an additive animated layer faint enough to sit under
        // the field without ever competing with the lane the player is reading.
        GifLoop.RACE_DUST.renderAdditive(graphics, x, y, w, h, screenTime, DUST_LAYER_ALPHA);

        // Embers drifting up the frame.
        for (Ember ember : embers) {
            ember.update(delta, h);
            float alpha = ember.fade();
            if (alpha <= 0.02f) continue;
            float ex = x + ember.x * w;
            float ey = y + ember.y;
            UiRender.glow(graphics, ex - 1.5f, ey - 1.5f, 3, 3, 1.5f, 4, 0xFFFFB457, 0.55f * alpha);
            UiRender.roundedRect(graphics, ex - 1f, ey - 1f, 2, 2, 1, Theme.withAlpha(0xFFFFB457, alpha));
        }
    }

    // -- header ---------------------------------------------------------------

    private float renderCrest(GuiGraphics graphics, float x, float y, float w, float s) {
        float brandScale = Math.max(0.55f, 0.7f * s * 1.5f);
        CasinoBrand.render(graphics, x + w / 2f, y, brandScale, 0xFFB98A3F, screenTime, 1.0f);
        return y + CasinoBrand.heightAt(brandScale) + 6 * s;
    }

    private float renderHero(GuiGraphics graphics, float x, float y, float w, float s) {
        String title = Component.m_237115_("gui.evtano.race.title").getString().toUpperCase(Locale.ROOT);
        float titleScale = 2.0f * s;
        float cx = x + w / 2f;

        UiRender.glow(graphics, cx - PrismaFrame.width(title, titleScale) / 2f, y,
                PrismaFrame.width(title, titleScale), 12 * titleScale,
                0, 8 * s, 0xFFFFB457, 0.45f);
        PrismaFrame.centered(graphics, title, cx, y, titleScale, 0xFFF0CD82);
        PrismaFrame.shimmer(graphics, title, cx, y, titleScale, screenTime);

        float subY = y + 11 * titleScale;
        PrismaFrame.centered(graphics, Component.m_237115_("gui.evtano.race.subtitle").getString(),
                cx, subY, 0.95f * s * 1.4f, 0xFF8D8474);

        // A rule with a diamond at its midpoint.
        float ruleY = subY + 12 * s;
        float ruleW = w * 0.45f;
        UiRender.roundedRect(graphics, cx - ruleW / 2f, ruleY, ruleW, Math.max(1f, s), 0,
                Theme.withAlpha(0xFF6E4C1E, 0.8f));
        renderDiamond(graphics, cx, ruleY + s / 2f, 5 * s, 0xFFB98A3F);

        return ruleY + 6 * s;
    }

    private float renderSectionLabel(GuiGraphics graphics, float x, float y, float w, float s, Component label) {
        String text = label.getString().toUpperCase(Locale.ROOT);
        float textScale = 0.8f * s * 1.4f;
        float cx = x + w / 2f;
        float half = PrismaFrame.width(text, textScale) / 2f;
        PrismaFrame.centered(graphics, text, cx, y, textScale, 0xFFB98A3F);
        float dashW = Math.max(6 * s, w * 0.14f);
        float dashY = y + 4 * s;
        UiRender.roundedRect(graphics, cx - half - 8 * s - dashW, dashY, dashW, Math.max(1f, s), 0,
                Theme.withAlpha(0xFF6E4C1E, 0.9f));
        UiRender.roundedRect(graphics, cx + half + 8 * s, dashY, dashW, Math.max(1f, s), 0,
                Theme.withAlpha(0xFF6E4C1E, 0.9f));
        return y + SECTION_LABEL_H * s;
    }

    // -- track ----------------------------------------------------------------

    private float arenaHeight(float panelY, float panelH, float y, float s) {
        // The arena takes what is left above the exit, within its bounds.
        float ceiling = ExitButton.footerY(panelY, panelH, s) - EXIT_CLEARANCE * s;
        float spare = ceiling - y - ARENA_BELOW * s;
        return Math.max(ARENA_MIN * s, Math.min(ARENA_MAX * s, spare));
    }

    private float renderArena(GuiGraphics graphics, float x, float y, float w, float s, float h) {
        UiRender.roundedRect(graphics, x, y, w, h, 0, 0xFF050302);
        UiRender.roundedRectOutline(graphics, x, y, w, h, 0, Math.max(1f, s), 0xFF6E4C1E);
        // The arena sinks below the panel: the track is a world, not a form field.
        UiRender.glow(graphics, x, y, w, h, 0, 8 * s, 0xFF000000, 0.5f);

        // The track is clipped to the arena's shape, so nothing ever escapes the frame.
        float standsH = Math.max(STANDS_MIN * s, h * STANDS_SHARE);
        float lanesH = h - standsH - 6 * s;
        UiRender.clipped(graphics, x, y, w, h, () -> {
            float cy = y;
            renderStands(graphics, x, cy, w, standsH, s);
            cy += standsH;
            renderRail(graphics, x, cy, w, RAIL_H * s, s);
            cy += RAIL_H * s;
            renderTrack(graphics, x, cy, w, lanesH, s);
            cy += lanesH;
            renderRail(graphics, x, cy, w, RAIL_H * s, s);
        });
        return y + h + ARENA_GAP * s;
    }

    private void renderStands(GuiGraphics graphics, float x, float y, float w, float h, float s) {
        // Rows of spectators behind the rail, each bobbing out of phase.
        UiRender.roundedRectGradient(graphics, x, y, w, h, 0, 0xFF241408, 0xFF160C06);
        for (Head head : crowd) {
            float bob = (float) Math.sin((screenTime + head.delay) * (Math.PI * 1.25)) * s;
            renderSpectator(graphics, x + head.x * (w - 5 * s), y + 3 * s + head.y * (h - 13 * s) - bob, s, head.color, head.variant);
        }

        // Lights strung along the rail, struck a fraction apart so they run
        // left to right.
        float lightGap = w / STAND_LIGHTS;
        for (int i = 0; i < STAND_LIGHTS; i++) {
            // Each light's sine lags the previous one by 0.06 s, so the peak moves left to right.
            // The pulse stays between 0.35 and 1.
            float pulse = 0.35f + 0.65f * (0.5f + 0.5f * (float) Math.sin((screenTime - i * LIGHT_STAGGER) * Math.PI));
            float lx = x + i * lightGap + lightGap / 2f;
            UiRender.glow(graphics, lx - 1.5f * s, y + 1 * s, 3 * s, 3 * s, 1.5f * s, 3 * s, 0xFFFFB457, 0.7f * pulse);
        }
        UiRender.roundedRect(graphics, x, y + h - 2 * s, w, 2 * s, 0, 0xFF6E4C1E);
    }

    /**
     * A spectator: body, arms and head. Varied by {@code variant} so the crowd
     * is a crowd and not a row of copies.
     */
    private void renderSpectator(GuiGraphics graphics, float x, float y, float s, int color, int variant) {
        float unit = Math.max(1f, s);
        int body = darken(color, 0.62f);
        // The body sits below the head, wider than it.
        UiRender.roundedRect(graphics, x - unit * 0.5f, y + unit * 2.6f, unit * 4.0f, unit * 4.4f, unit * 1.1f, body);
        // One arm is raised to cheer, varying with the seat.
        boolean cheering = (variant % 3) == 1;
        float leftTop = cheering ? y + unit * 1.4f : y + unit * 3.2f;
        UiRender.roundedRect(graphics, x - unit * 1.4f, leftTop, unit * 1.2f, unit * 2.6f, unit * 0.6f, body);
        UiRender.roundedRect(graphics, x + unit * 3.2f, y + unit * 3.2f, unit * 1.2f, unit * 2.6f, unit * 0.6f, body);
        // Some heads are squarer than others.
        float round = (variant % 3) == 2 ? unit * 0.6f : unit * 1.4f;
        UiRender.roundedRect(graphics, x, y, unit * 3.0f, unit * 3.0f, round, color);
        // Some spectators wear a hat.
        if (((variant / 3) % 3) == 0) {
            UiRender.roundedRect(graphics, x - unit * 0.3f, y - unit * 0.6f, unit * 3.6f, unit * 1.0f, unit * 0.4f, body);
        }
    }

    private static int darken(int argb, float factor) {
        // Each channel is scaled and rounded on its own, and alpha is kept. 0xFF8D5A3C at 0.62
        // gives 0xFF57381D.
        int r = Math.round(((argb >> 16) & 0xFF) * factor);
        int g = Math.round(((argb >> 8) & 0xFF) * factor);
        int b = Math.round((argb & 0xFF) * factor);
        return (argb & 0xFF000000) | (r << 16) | (g << 8) | b;
    }

    private void renderRail(GuiGraphics graphics, float x, float y, float w, float h, float s) {
        UiRender.roundedRect(graphics, x, y, w, h, 0, 0xFF6E4C1E);
        // Posts along the rail give the scale of the field.
        float post = 12 * s;
        float gap = 4 * s;
        for (float px = x; px < x + w; px += post + gap) {
            UiRender.roundedRect(graphics, px, y, Math.min(post, x + w - px), h, 0, 0xFFD8CBB0);
        }
    }

    private void renderTrack(GuiGraphics graphics, float x, float y, float w, float h, float s) {
        UiRender.roundedRectGradient(graphics, x, y, w, h, 0, 0xFF20402A, 0xFF1A3624);

        // Turf: alternating bands so a runner's progress down the track reads.
        float band = 34 * s;
        for (float bx = x; bx < x + w; bx += band * 2) {
            UiRender.roundedRect(graphics, bx, y, Math.min(band, x + w - bx), h, 0,
                    Theme.withAlpha(0xFF000000, 0.10f));
        }

        float laneH = h / RaceHorse.COUNT;
        float gate = GATE_W * s;
        float travel = w - gate - 22 * s;
        // Race time is clamped to the duration so the standings and positions hold at the finish
        // while the settle delay runs.
        int[] standings = race != null
                ? race.standingsAt(Math.min(raceTime, race.duration())) : null;
        int leader = standings != null ? standings[0] : -1;

        for (int lane = 0; lane < RaceHorse.COUNT; lane++) {
            float ly = y + lane * laneH;
            RaceHorse horse = RaceHorse.FIELD.get(lane);

            // A warm wash down the leader's own lane.
            if (lane == leader && phase == Phase.RUNNING) {
                UiRender.roundedRectGradient(graphics, x, ly, w * 0.6f, laneH, 0,
                        Theme.withAlpha(0xFFFFB457, 0.07f), Theme.withAlpha(0xFFFFB457, 0f));
            }

            // Lane divider, and furlong poles along it.
            if (lane < RaceHorse.COUNT - 1) {
                UiRender.roundedRect(graphics, x, ly + laneH - s, w, Math.max(1f, s), 0,
                        Theme.withAlpha(0xFFB98A3F, 0.16f));
            }
            for (float mark : FURLONGS) {
                float mx = x + gate + travel * mark;
                UiRender.roundedRect(graphics, mx, ly, Math.max(1f, s * 0.8f), laneH, 0,
                        Theme.withAlpha(0xFF12241A, 0.9f));
            }

            renderGate(graphics, x, ly, gate, laneH, s, lane + 1, horse.color());
        }

        // Finish line: a checkered strip and a faint vertical glow.
        float finishX = x + w - 22 * s;
        float check = FINISH_W * s;
        for (float cy = y; cy < y + h; cy += check * 2) {
            UiRender.roundedRect(graphics, finishX, cy, FINISH_W * s, Math.min(check, y + h - cy), 0, 0xFFF4F0E6);
            float second = cy + check;
            if (second < y + h) {
                UiRender.roundedRect(graphics, finishX, second, FINISH_W * s, Math.min(check, y + h - second), 0, 0xFF191512);
            }
        }
        UiRender.glow(graphics, finishX, y, FINISH_W * s, h, 0, 6 * s, 0xFFFFFFFF, 0.35f);

        // Dust kicked up behind the runners.
        for (Dust puff : dust) {
            float life = 1f - puff.age / DUST_LIFE;
            if (life <= 0f) continue;
            float py = y + puff.lane * laneH + laneH - 5 * s - (1f - life) * 10 * s;
            UiRender.roundedRect(graphics, x + gate + travel * puff.at, py,
                    4 * s * (0.6f + life * 0.8f), 4 * s * (0.6f + life * 0.8f), 2 * s,
                    Theme.withAlpha(0xFFD2BE96, 0.55f * life));
        }

        // Runners: brighter when surging or picked, flagging when tiring.
        for (int lane = 0; lane < RaceHorse.COUNT; lane++) {
            RaceHorse horse = RaceHorse.FIELD.get(lane);
            float pos = positionOf(lane);
            // Progress is position over the 950-unit track, mapped onto the travel between the
            // gate and the finish line.
            float rx = x + gate + travel * (pos / RaceSimulator.LANE_LENGTH);
            // The runner is centred on its lane.
            float ry = y + lane * laneH + laneH / 2f;

            boolean surging = phase == Phase.RUNNING && isSurging(lane);
            boolean tiring = phase == Phase.RUNNING && isTiring(lane);
            float glow = surging ? 1.0f : 0.8f;
            if (lane == selectedLane) glow = 1.0f;
            // The legs only work while the runner is still running; otherwise
            // it holds an idle pose.
            float stride = isRunning(lane)
                    ? RunnerSprite.strideAt(raceTime + lane * 0.11f) : 0.25f;
            RunnerSprite.draw(graphics, rx, ry, laneH * RUNNER_SHARE, stride, horse.color(), glow, tiring, 1f);
        }
    }

    private void renderGate(GuiGraphics graphics, float x, float y, float w, float h, float s, int number, int color) {
        // The gate panel: a dark wash with the runner's silk colour down its spine.
        UiRender.roundedRectGradient(graphics, x, y, w, h, 0,
                Theme.withAlpha(0xFF000000, 0.8f), Theme.withAlpha(0xFF000000, 0f));
        UiRender.roundedRect(graphics, x, y + 2 * s, 2.5f * s, h - 4 * s, 0, color);

        String label = String.valueOf(number);
        float labelScale = 0.75f * s * 1.4f;
        PrismaFrame.centered(graphics, label, x + w / 2f + s, y + h / 2f - 4 * s, labelScale, 0xFFE9DCC0);
    }

    // -- running order --------------------------------------------------------

    /**
     * The field in the order it has reached, named and silked. During the race
     * it restates the running order where it can be read twice; afterwards it
     * is the result.
     */
    private float renderStandings(GuiGraphics graphics, float x, float y, float w, float s) {
        float h = STANDINGS_H * s;
        if (race == null) return y + h + STANDINGS_GAP * s;

        // After the finish, the strip shows the server's order when it has one, and the replay's
        // order otherwise.
        int[] order = phase == Phase.FINISHED && outcome != null && outcome.finishOrder().length > 0
                ? outcome.finishOrder()
                : race.standingsAt(Math.min(raceTime, race.duration()));

        float textScale = 0.75f * s * 1.4f;
        float gap = 8 * s;
        float total = 0;
        float[] widths = new float[order.length];
        for (int i = 0; i < order.length; i++) {
            String label = (i + 1) + ". " + Component.m_237115_(RaceHorse.FIELD.get(order[i]).nameKey()).getString();
            widths[i] = PrismaFrame.width(label, textScale) + 18 * s;
            total += widths[i] + (i > 0 ? gap : 0);
        }
        float cursor = x + (w - total) / 2f;
        for (int i = 0; i < order.length; i++) {
            int lane = order[i];
            RaceHorse horse = RaceHorse.FIELD.get(lane);
            String label = (i + 1) + ". " + Component.m_237115_(horse.nameKey()).getString();

            UiRender.roundedRect(graphics, cursor, y, widths[i], h, 3 * s, Theme.withAlpha(0xFF000000, 0.55f));
            UiRender.roundedRectOutline(graphics, cursor, y, widths[i], h, 3 * s, Math.max(1f, s),
                    Theme.withAlpha(horse.color(), i == 0 ? 0.95f : 0.4f));
            UiRender.roundedRect(graphics, cursor + 5 * s, y + h / 2f - 2.5f * s, 5 * s, 5 * s, 1.5f * s, horse.color());
            PrismaFrame.text(graphics, label, cursor + 13 * s, y + h / 2f - 4 * s, textScale, i == 0 ? 0xFFFFB457 : 0xFFE9DCC0);
            cursor += widths[i] + gap;
        }
        return y + h + STANDINGS_GAP * s;
    }

    // -- race board -----------------------------------------------------------

    private float renderBoard(GuiGraphics graphics, float x, float y, float w, float s, int mouseX, int mouseY) {
        int columns = 3;
        float gap = CARD_GAP * s;
        float cardW = (w - gap * (columns - 1)) / columns;
        float cardH = CARD_H * s;
        // This is ceiling division, so a partial last row still gets its own height.
        int rows = (RaceHorse.COUNT + columns - 1) / columns;

        double[] odds = RaceHorse.odds();
        double[] chances = RaceHorse.probabilities();
        for (int lane = 0; lane < RaceHorse.COUNT; lane++) {
            float cx = x + (lane % columns) * (cardW + gap);
            float cy = y + (lane / columns) * (cardH + gap);
            renderCard(graphics, lane, odds[lane], chances[lane], cx, cy, cardW, cardH, s, mouseX, mouseY);
        }
        return y + rows * cardH + (rows - 1) * gap + BOARD_GAP * s;
    }

    private void renderCard(GuiGraphics graphics, int lane, double odds, double chance,
                            float x, float y, float w, float h, float s, int mouseX, int mouseY) {
        RaceHorse horse = RaceHorse.FIELD.get(lane);
        boolean selected = lane == selectedLane;
        // Hover is tested against the card's resting position, before the lift, so the hitbox and
        // the hover test match.
        boolean hovered = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
        boolean pickable = phase == Phase.BETTING || phase == Phase.FINISHED;

        // Only the card can be picked: the stats are printed text, never a control.
        if (pickable) hitboxes.add(new Hitbox("pick:" + lane, x, y, w, h));

        // Cards lift on hover. The board invites a choice, so it should answer one.
        y += (hovered && pickable) ? -2 * s : 0;

        // A stable glow around the chosen profile — the same colour the horse wears
        // on the track, so the link between card and runner is immediate.
        float halo = selected ? 0.85f : (hovered ? 0.5f : 0.18f);
        UiRender.glow(graphics, x, y, w, h, 0, (selected ? 8 : 5) * s, horse.color(), halo);

        // Metallic face with a sheen across its top.
        UiRender.roundedRectGradient(graphics, x, y, w, h, 0, 0xFF17100A, 0xFF090603);
        UiRender.roundedRectGradient(graphics, x + s, y + s, w - 2 * s, h * 0.42f, 0,
                Theme.withAlpha(0xFFFFFFFF, 0.055f), Theme.withAlpha(0xFFFFFFFF, 0f));

        // Border: chrome by default, coloured when selected. A second inset line
        // gives the card a mat, as trading cards have.
        UiRender.roundedRectOutline(graphics, x, y, w, h, 0, Math.max(1f, s),
                selected ? horse.color() : 0xFF6E4C1E);
        UiRender.roundedRectOutline(graphics, x + 3 * s, y + 3 * s, w - 6 * s, h - 6 * s, 0,
                Math.max(1f, s * 0.7f), Theme.withAlpha(selected ? horse.color() : 0xFFB98A3F, 0.26f));
        UiRender.topRim(graphics, x, y, w, h, 0, Theme.withAlpha(0xFFF0CD82, 0.2f));

        // Corner rivets.
        for (int corner = 0; corner < 4; corner++) {
            float rx = x + (corner % 2 == 0 ? 6 * s : w - 6 * s);
            float ry = y + (corner < 2 ? 6 * s : h - 6 * s);
            renderRivet(graphics, rx, ry, 2.6f * s);
        }

        float pad = PLAQUE_PAD * s;
        float textScale = 0.72f * s * 1.4f;
        float cardY = y + pad;
        float innerW = w - 2 * pad;
        float badgeW = 5 * s;

        // A silk swatch beside the name, in the colour the runner wears on the track.
        UiRender.glow(graphics, x + pad, cardY + 1.5f * s, badgeW, badgeW, 0, 3 * s, horse.color(), 0.95f);
        UiRender.roundedRect(graphics, x + pad, cardY + 1.5f * s, badgeW, badgeW, 0, horse.color());
        UiRender.roundedRectOutline(graphics, x + pad, cardY + 1.5f * s, badgeW, badgeW, 0,
                Math.max(1f, s * 0.6f), Theme.withAlpha(0xFF000000, 0.8f));

        // The odds sit at the right edge: a small spaced label, then the price.
        String oddsText = String.format(Locale.ROOT, "%.1f", odds) + ":1";
        String oddsLabel = Component.m_237115_("gui.evtano.race.odds_label")
                .getString().toUpperCase(Locale.ROOT);
        float labelW = PrismaFrame.spacedWidth(oddsLabel, textScale * 0.62f, 1.2f);
        float oddsW = PrismaFrame.width(oddsText, textScale);
        float rightBlock = labelW + 3 * s + oddsW;
        // The name takes everything the odds do not, truncated rather than
        // spilling into them.
        String name = PrismaFrame.fit(Component.m_237115_(horse.nameKey()).getString().toUpperCase(Locale.ROOT),
                textScale, innerW - badgeW - 4 * s - rightBlock - 4 * s);
        PrismaFrame.spaced(graphics, name, x + pad + badgeW + 4 * s, cardY, textScale, 0xFFE9DCC0, 0.5f);
        float oddsX = x + w - pad - rightBlock;
        PrismaFrame.spaced(graphics, oddsLabel, oddsX, cardY + 2 * s, textScale * 0.62f, 0xFF6E4C1E, 1.2f);
        PrismaFrame.text(graphics, oddsText, oddsX + labelW + 3 * s, cardY, textScale, 0xFFFFB457);

        float chancesY = cardY + 12 * s;
        String chanceText = Component.m_237110_("gui.evtano.race.chance",
                String.format(Locale.ROOT, "%.0f", chance * 100)).getString();
        PrismaFrame.text(graphics, PrismaFrame.fit(chanceText, textScale * 0.85f, innerW),
                x + pad, chancesY, textScale * 0.85f, 0xFFF0CD82);

        // The running style, under the identity of the runner.
        float profileY = chancesY + 10 * s;
        PrismaFrame.text(graphics,
                PrismaFrame.fit(Component.m_237115_(horse.styleKey()).getString(), textScale * 0.82f, innerW),
                x + pad, profileY, textScale * 0.82f, 0xFF8D8474);
        float sheetY = profileY + 10 * s;

        // Three stat gauges share the card's width.
        float gaugeGap = 4 * s;
        float gaugeW = (innerW - gaugeGap * 2) / 3;
        renderGauge(graphics, x + pad, sheetY, gaugeW, s, "gui.evtano.race.stat.spd", horse.speed(), horse.color());
        renderGauge(graphics, x + pad + gaugeW + gaugeGap, sheetY, gaugeW, s, "gui.evtano.race.stat.sta", horse.stamina(), horse.color());
        renderGauge(graphics, x + pad + (gaugeW + gaugeGap) * 2, sheetY, gaugeW, s, "gui.evtano.race.stat.acc", horse.accel(), horse.color());
    }

    /**
     * One attribute of the sheet: what it is called and, beside it, where it
     * stands. The value is both numeric and drawn as a bar, so the number is
     * never the only carrier of the information.
     */
    private void renderGauge(GuiGraphics graphics, float x, float y, float w, float s, String labelKey, int value, int color) {
        float textScale = 0.58f * s * 1.4f;
        float barH = 4.5f * s;

        PrismaFrame.spaced(graphics, Component.m_237115_(labelKey).getString(), x, y, textScale, 0xFFB98A3F, 0.8f);
        String number = String.valueOf(value);
        PrismaFrame.text(graphics, number, x + w - PrismaFrame.width(number, textScale), y, textScale, 0xFFE9DCC0);

        float barY = y + 7 * s;
        UiRender.roundedRect(graphics, x, barY, w, barH, 0, Theme.withAlpha(0xFF000000, 0.7f));
        // Stats are read on a 0 to 10 scale, so a value of 7 fills 70% of the gauge.
        float fill = w * (value / 10f);
        UiRender.roundedRectGradient(graphics, x, barY, fill, barH, 0, color, Theme.withAlpha(0xFFFFFFFF, 0.55f));
        UiRender.glow(graphics, x, barY, fill, barH, 0, 2 * s, color, 0.45f);
        UiRender.roundedRectOutline(graphics, x, barY, w, barH, 0, Math.max(1f, s * 0.6f), Theme.withAlpha(0xFFB98A3F, 0.35f));
    }

    // -- controls -------------------------------------------------------------

    private float renderControls(GuiGraphics graphics, float x, float y, float w, float s, int mouseX, int mouseY, float delta) {
        float textScale = 0.72f * s * 1.4f;
        float stakeH = 18 * s;
        float gap = 5 * s;

        // Stake row: a label, then one button per configured bet.
        String label = Component.m_237115_("gui.evtano.race.stake").getString().toUpperCase(Locale.ROOT);
        float labelW = PrismaFrame.width(label, textScale) + 8 * s;
        int count = RaceManager.STAKES.length;
        // The stake buttons share the width left after the label and the gaps between buttons.
        float buttonW = (w - labelW - gap * (count - 1)) / count;

        boolean pickable = phase == Phase.BETTING || phase == Phase.FINISHED;
        // Stakes the balance cannot cover are dimmed and cannot be picked.
        long balance = ClientShopState.balance();
        PrismaFrame.text(graphics, label, x, y + stakeH / 2f - 4 * s, textScale, 0xFFB98A3F);
        float cursor = x + labelW;
        for (int i = 0; i < count; i++) {
            boolean active = i == stakeIndex;
            boolean affordable = balance >= RaceManager.STAKES[i];
            UiRender.roundedRectGradient(graphics, cursor, y, buttonW, stakeH, 0, 0xFF241108, 0xFF150A05);
            UiRender.roundedRectOutline(graphics, cursor, y, buttonW, stakeH, 0, Math.max(1f, s),
                    active ? 0xFFFFB457 : 0xFF6E4C1E);
            if (active) UiRender.glow(graphics, cursor, y, buttonW, stakeH, 0, 4 * s, 0xFFFFB457, 0.55f);
            if (!affordable) UiRender.roundedRect(graphics, cursor, y, buttonW, stakeH, 0, Theme.withAlpha(0xFF000000, 0.45f));
            int colour = !affordable ? 0xFF6A5E4C : (active ? 0xFFFFB457 : 0xFFE9DCC0);
            PrismaFrame.centered(graphics, formatStake(RaceManager.STAKES[i]),
                    cursor + buttonW / 2f, y + stakeH / 2f - 4 * s, textScale * 0.95f, colour);
            if (pickable && affordable) hitboxes.add(new Hitbox("stake:" + i, cursor, y, buttonW, stakeH));
            cursor += buttonW + gap;
        }

        // The start button, centred under the stakes.
        float raceY = y + stakeH + 5 * s;
        float raceH = 22 * s;
        float raceW = 220 * s;
        float raceX = x + (w - raceW) / 2f;

        // The start button needs a pick and a stake the current balance can cover. The balance is
        // read every frame, so the check follows it.
        boolean ready = pickable && selectedLane >= 0
                && balance >= RaceManager.STAKES[stakeIndex];
        String raceLabel = Component.m_237115_(phase == Phase.RUNNING ? "gui.evtano.race.running"
                : phase == Phase.WAITING ? "gui.evtano.race.waiting" : "gui.evtano.race.start").getString();
        PrismaFrame.button(graphics, raceX, raceY, raceW, raceH, raceLabel,
                mouseX, mouseY, delta, 1f, ready, screenTime);
        if (ready) hitboxes.add(new Hitbox("race", raceX, raceY, raceW, raceH));
        return raceY + raceH + CONTROLS_GAP * s;
    }

    // -- ticket and commentary ------------------------------------------------

    /**
     * The selection states its own consequence — runner and payout per place —
     * so the ticket is never read as a number with its meaning elsewhere on the
     * page. Hidden once a result settles, so it cannot sit over the result.
     */
    private float renderPayoutPreview(GuiGraphics graphics, float x, float y, float w, float s) {
        float h = PAYOUT_H * s;
        if (selectedLane >= 0 && phase != Phase.FINISHED) {
            long stake = RaceManager.STAKES[stakeIndex];
            RaceHorse horse = RaceHorse.FIELD.get(selectedLane);
            renderInfoPlate(graphics, x, y, w, h, s, 0xFFFFB457,
                    Component.m_237110_("gui.evtano.race.preview.head",
                            Component.m_237115_(horse.nameKey())).getString(),
                    Component.m_237110_("gui.evtano.race.preview.places",
                            coins(RaceManager.payoutFor(stake, selectedLane, 1)),
                            coins(RaceManager.payoutFor(stake, selectedLane, 2)),
                            coins(RaceManager.payoutFor(stake, selectedLane, 3))).getString());
        }
        return y + h;
    }

    /** A framed plate with a headline and a smaller detail line beneath it. */
    private void renderInfoPlate(GuiGraphics graphics, float x, float y, float w, float h,
                                 float s, int accent, String headline, String detail) {
        float textScale = PREVIEW_HEAD_SCALE * s * 1.4f;
        float detailScale = PREVIEW_DETAIL_SCALE * s * 1.4f;
        // The plate fits its widest line plus 34 reference pixels of padding, but never wider than
        // the band.
        float boxW = Math.min(w, Math.max(
                PrismaFrame.width(headline, textScale),
                PrismaFrame.width(detail, detailScale))
                + 34 * s);
        float boxX = x + (w - boxW) / 2f;

        UiRender.glow(graphics, boxX, y, boxW, h, 2 * s, 6 * s, accent, 0.5f);
        UiRender.roundedRectGradient(graphics, boxX, y, boxW, h, 2 * s,
                Theme.withAlpha(0xFF1A1008, 0.94f), Theme.withAlpha(0xFF090603, 0.94f));
        UiRender.roundedRectOutline(graphics, boxX, y, boxW, h, 2 * s, Math.max(1f, s), accent);
        UiRender.roundedRectOutline(graphics, boxX + 3 * s, y + 3 * s,
                boxW - 6 * s, h - 6 * s, 2 * s, Math.max(1f, s * 0.7f),
                Theme.withAlpha(0xFFB98A3F, 0.25f));
        UiRender.topRim(graphics, boxX, y, boxW, h, 2 * s, Theme.withAlpha(0xFFF0CD82, 0.18f));

        float headH = 9 * textScale;
        float detailH = 9 * detailScale;
        float top = y + (h - (headH + PREVIEW_LINE_GAP * s + detailH)) / 2f;
        PrismaFrame.centered(graphics, PrismaFrame.fit(headline, textScale, boxW - 16 * s),
                boxX + boxW / 2f, top, textScale, 0xFFE9DCC0);
        PrismaFrame.centered(graphics, PrismaFrame.fit(detail, detailScale, boxW - 16 * s),
                boxX + boxW / 2f, top + headH + PREVIEW_LINE_GAP * s, detailScale, 0xFFF0CD82);
    }

    private static String coins(long amount) {
        return String.format(Locale.ROOT, "%,d", amount);
    }

    private float renderCommentary(GuiGraphics graphics, float x, float y, float w, float s) {
        Component line = refusal != null ? refusal : commentary;
        if (line == null) return y;
        float textScale = 0.9f * s * 1.4f;
        String text = PrismaFrame.fit(line.getString(), textScale, w - 20 * s);
        PrismaFrame.centered(graphics, text, x + w / 2f, y, textScale,
                refusal != null ? 0xFFC9432A : 0xFFB9A88C);
        return y + COMMENTARY_H * s;
    }

    // -- outcome --------------------------------------------------------------

    /** The outcome of the ticket, shown once the race is settled. */
    private float renderResult(GuiGraphics graphics, float x, float y, float w, float s) {
        float h = 30 * s;
        if (phase != Phase.FINISHED || outcome == null || race == null) return y + h;

        int place = outcome.place();
        long stake = outcome.stake();
        long payout = outcome.payout();
        RaceHorse backed = RaceHorse.FIELD.get(outcome.lane());

        int accent = place == 1 ? 0xFFFFB457 : (payout > 0 ? 0xFFF0CD82 : 0xFFC9432A);
        String headline = switch (place) {
            case 1 -> Component.m_237110_("gui.evtano.race.result.first",
                    Component.m_237115_(backed.nameKey())).getString();
            case 2 -> Component.m_237110_("gui.evtano.race.result.second",
                    Component.m_237115_(backed.nameKey())).getString();
            case 3 -> Component.m_237110_("gui.evtano.race.result.third",
                    Component.m_237115_(backed.nameKey())).getString();
            default -> Component.m_237110_("gui.evtano.race.result.unplaced",
                    Component.m_237115_(backed.nameKey()), place).getString();
        };
        // The net figure is the payout minus the stake. A 100 stake paid 250 shows 150 won; one
        // paid 0 shows 100 lost.
        long net = payout - stake;
        // The net figure: what the house paid beyond the stake, or what it took.
        String detail = net > 0 ? Component.m_237110_("gui.evtano.race.detail.won", coins(net)).getString()
                : net < 0 ? Component.m_237110_("gui.evtano.race.detail.lost", coins(-net)).getString()
                : Component.m_237115_("gui.evtano.race.detail.even").getString();

        // The outcome is boxed to be read at a glance: an accent frame and two lines.
        renderInfoPlate(graphics, x, y, w, h, s, accent, headline, detail);

        // A close finish is flagged with a blinking badge above the plate.
        if (race.photoFinish()) {
            String badge = Component.m_237115_("gui.evtano.race.photo_finish")
                    .getString().toUpperCase(Locale.ROOT);
            float badgeScale = 0.66f * s * 1.4f;
            float badgeW = PrismaFrame.spacedWidth(badge, badgeScale, 1f) + 12 * s;
            float bx = x + (w - badgeW) / 2f;
            float by = y - 9 * s;
            float blink = 0.45f + 0.55f * (0.5f + 0.5f * (float) Math.sin(screenTime * 5));
            UiRender.roundedRect(graphics, bx, by, badgeW, 11 * s, 2 * s,
                    Theme.withAlpha(0xFFC9432A, blink));
            UiRender.roundedRectOutline(graphics, bx, by, badgeW, 11 * s,
                    2 * s, Math.max(1f, s * 0.7f), Theme.withAlpha(0xFFF0CD82, 0.7f));
            PrismaFrame.spaced(graphics, badge, bx + 6 * s, by + 2.5f * s, badgeScale, 0xFFE9DCC0, 1f);
        }
        return y + h;
    }

    private void renderPanelBorder(GuiGraphics graphics, float x, float y, float w, float h, float s) {
        UiRender.roundedRectOutline(graphics, x, y, w, h, 0, Math.max(1f, s),
                Theme.withAlpha(0xFF6E4C1E, 0.9f));
        UiRender.roundedRectOutline(graphics, x + 4 * s, y + 4 * s, w - 8 * s, h - 8 * s, 0,
                Math.max(1f, s * 0.7f), Theme.withAlpha(0xFFB98A3F, 0.18f));
    }

    // -- bottom row: plaques ---------------------------------------------------

    private float renderBottomRow(GuiGraphics graphics, float x, float panelY, float y, float w, float panelH, float s) {
        // The balance on the left, the last win on the right.
        String balLabel = Component.m_237115_("gui.evtano.prismashop.plaque.balance").getString();
        String balValue = String.format(Locale.ROOT, "%,d", ClientShopState.balance());
        String winLabel = Component.m_237115_("gui.evtano.prismashop.plaque.last_win").getString();
        String winValue = lastWin < 0 ? Component.m_237115_("gui.evtano.prismashop.no_win").getString()
                : String.format(Locale.ROOT, "%,d", lastWin);

        // Plaques are sized to their content.
        float h = plaqueHeight(s);
        float balW = plaqueWidth(s, balLabel, balValue, true);
        // The coin spins on the win plaque only when there is a win to show; -1 and 0 both draw it
        // still.
        float winW = plaqueWidth(s, winLabel, winValue, lastWin > 0);
        float inset = 34 * s;
        // Plaques are centred vertically in a 38-reference-pixel band, the same height as
        // PAYOUT_H.
        float top = y + (PAYOUT_H * s - h) / 2f;
        renderPlaque(graphics, x + inset, top, balW, h, s, balLabel, balValue, true);
        renderPlaque(graphics, x + w - inset - winW, top, winW, h, s, winLabel, winValue, lastWin > 0);
        // The returned x is where the centred band starts: the left inset, the balance plaque and
        // the gap after it.
        return x + inset + balW + PLAQUE_GAP * s;
    }

    private float plaqueWidth(float s, String label, String value, boolean coin) {
        float textScale = plaqueTextScale(s);
        float widest = Math.max(
                PrismaFrame.width(label.toUpperCase(Locale.ROOT), textScale * LABEL_SCALE),
                PrismaFrame.width(value, textScale * VALUE_SCALE));
        return Math.max(PLAQUE_MIN_W * s,
                PLAQUE_PAD * s + PLAQUE_ICON * s + PLAQUE_ICON_GAP * s + widest + PLAQUE_PAD * s);
    }

    /** Two rows plus breathing; the plaque packs rather than filling a third of the slot. */
    private float plaqueHeight(float s) {
        float textScale = plaqueTextScale(s);
        return PLAQUE_PAD_Y * s + 9 * textScale * LABEL_SCALE + PLAQUE_LINE_GAP * s
                + 9 * textScale * VALUE_SCALE + PLAQUE_PAD_Y * s;
    }

    private float plaqueTextScale(float s) {
        return 0.62f * s * 1.4f;
    }

    private void renderPlaque(GuiGraphics graphics, float x, float y, float w, float h, float s,
                              String label, String value, boolean coin) {
        UiRender.roundedRectGradient(graphics, x, y, w, h, 0, 0xFF241408, 0xFF120A05);
        UiRender.roundedRectOutline(graphics, x, y, w, h, 0, Math.max(1f, s), 0xFF6E4C1E);
        float size = PLAQUE_ICON * s;
        float iconX = x + PLAQUE_PAD * s;
        float iconY = y + h / 2f - size / 2f;
        if (coin) {
            // The coin spins by squeezing it horizontally.
            float flip = Math.max(0.12f, Math.abs((float) Math.cos(screenTime * 2.6)));
            UiRender.glow(graphics, iconX, iconY, size * flip, size, size / 2f, 3 * s, 0xFFFFB457, 0.6f);
            // The pose stack is pushed and popped around the squeeze so the scale applies only to
            // the coin.
            graphics.m_280168_().m_85836_();
            graphics.m_280168_().m_252880_(iconX + size / 2f, iconY + size / 2f, 0);
            graphics.m_280168_().m_85841_(flip, 1f, 1f);
            CoinIcon.draw(graphics, -size / 2f, -size / 2f, size, 1f);
            graphics.m_280168_().m_85849_();
        }
        float textX = iconX + size + PLAQUE_ICON_GAP * s;
        float textW = w - (textX - x) - PLAQUE_PAD * s;
        float textScale = plaqueTextScale(s);
        float labelY = y + PLAQUE_PAD_Y * s;
        float valueY = labelY + 9 * textScale * LABEL_SCALE + PLAQUE_LINE_GAP * s;
        PrismaFrame.text(graphics, PrismaFrame.fit(label.toUpperCase(Locale.ROOT), textScale * LABEL_SCALE, textW), textX, labelY, textScale * LABEL_SCALE, 0xFFB98A3F);
        PrismaFrame.text(graphics, PrismaFrame.fit(value, textScale * VALUE_SCALE, textW), textX, valueY, textScale * VALUE_SCALE, 0xFFE9DCC0);
    }

    // -- footer ---------------------------------------------------------------

    private void renderFooter(GuiGraphics graphics, float x, float y, float w, float h, float s,
                              int mouseX, int mouseY, float delta) {
        float buttonH = ExitButton.HEIGHT * s;
        float buttonW = ExitButton.widthAt(buttonH);
        float bx = ExitButton.centredX(x, w, buttonH);
        float by = ExitButton.footerY(y, h, s);
        ExitButton.render(graphics, "race", bx, by, buttonH, mouseX, mouseY, delta, 1f);
        hitboxes.add(new Hitbox("back", bx, by, buttonW, buttonH));
    }

    private void renderRivet(GuiGraphics graphics, float cx, float cy, float size) {
        UiRender.glow(graphics, cx - size / 2f, cy - size / 2f, size, size, size / 2f, 2f, 0xFFFFB457, 0.6f);
        UiRender.roundedRect(graphics, cx - size / 2f, cy - size / 2f, size, size, size / 2f, 0xFF6E4C1E);
        UiRender.roundedRect(graphics, cx - size * 0.32f, cy - size * 0.32f, size * 0.5f, size * 0.5f, size * 0.25f, 0xFFF0CD82);
    }

    private void renderDiamond(GuiGraphics graphics, float cx, float cy, float size, int color) {
        // Drawn as a rounded square — the rounding keeps it a jewel, not an icon.
        UiRender.roundedRect(graphics, cx - size / 2f, cy - size / 2f, size, size, size * 0.3f, color);
    }

    // -- simulation glue ------------------------------------------------------

    /** Whether the runner has yet to reach the line, on the race clock. */
    private boolean isRunning(int lane) {
        if (phase != Phase.RUNNING || race == null) return false;
        // The same tick-to-second factor as fieldTime, so a runner's legs stop exactly when it is
        // home on the race clock.
        float home = race.finishTick()[lane] * RaceSimulator.TICK_SECONDS;
        return raceTime < home;
    }

    /** Position at this instant, through the same detail the finish line was read off. */
    private float positionOf(int lane) {
        if (race == null) return 0f;
        return race.positionAt(lane, Math.min(raceTime, race.duration()));
    }

    /**
     * A late surge from the observable inputs alone (speed, acceleration and
     * progress): a closer whose acceleration outweighs its speed comes on in
     * the second half.
     */
    private boolean isSurging(int lane) {
        if (race == null) return false;
        RaceHorse horse = RaceHorse.FIELD.get(lane);
        float prog = positionOf(lane) / RaceSimulator.LANE_LENGTH;
        // Faster acceleration closes on the leaders in the second half.
        float closer = (horse.accel() - horse.speed()) / 10f;
        float late = Math.max(0f, (prog - 0.5f) / 0.5f) * closer * 2.8f;
        return late > 0.35f;
    }

    /** Whether the simulation has the runner tiring at this instant. */
    private boolean isTiring(int lane) {
        return race != null && race.isTiring(lane, Math.min(raceTime, race.duration()));
    }

    // -- state machine --------------------------------------------------------

    private void advance(float delta) {
        // A negative ejectIn means no countdown. When it runs out, the screen closes and the rest
        // of the frame's advance is skipped.
        if (ejectIn >= 0) {
            ejectIn -= delta;
            if (ejectIn <= 0) {
                // The counter is reset before closing so a frame that renders during the
                // transition cannot close twice.
                ejectIn = -1f;
                m_7379_();
                return;
            }
        }
        // A refusal message replaces the commentary for REFUSAL_SECONDS, then clears itself.
        if (refusal != null) {
            refusalAge += delta;
            if (refusalAge >= REFUSAL_SECONDS) { refusal = null; refusalAge = 0f; }
        }

        // Dust settles on its own, while the race is shown and after it.
        for (Dust puff : dust) puff.age += delta;
        dust.removeIf(puff -> puff.age >= DUST_LIFE);

        // Nothing below runs without a replayed race; WAITING stays idle until onRaceResult
        // supplies one.
        if (phase != Phase.RUNNING || race == null) return;

        raceTime += delta;
        spawnDust();
        updateCommentary();

        // Settling waits for the whole field plus RESULT_DELAY, not the winner, so the last runner
        // is seen crossing before the result plate appears.
        if (raceTime >= fieldTime + RESULT_DELAY) {
            // The phase changes before settle(), so the music request on the next frame already
            // picks the casino pool.
            phase = Phase.FINISHED;
            settle();
        }
    }

    /** Dust trails each runner's position, not a fixed point. */
    private void spawnDust() {
        // Dust is spawned on the race clock at a fixed cadence, not per frame. With DUST_INTERVAL
        // at 0.192 s that is about five puffs per runner per second, whatever the frame rate.
        if (raceTime - lastDustAt < DUST_INTERVAL) return;
        lastDustAt = raceTime;
        for (int lane = 0; lane < RaceHorse.COUNT; lane++) {
            float pos = positionOf(lane);
            // 950 is the track length in position units, the same divisor used for drawing
            // runners; a runner at or past it is home.
            if (pos >= RaceSimulator.LANE_LENGTH) continue; // home, no dust
            // The puff is placed 3% of the travel ahead of the runner's fraction and capped at the
            // line. A runner at 475 gets a puff at 0.53.
            dust.add(new Dust(lane, Math.min(1f, pos / RaceSimulator.LANE_LENGTH + 0.03f)));
        }
    }

    /**
     * Throttled standings commentary: report lead changes, and — late in the
     * race — the finishing stretch ("N clear" / "neck and neck"). Every value
     * shown is observed from the simulation progress, never hidden internals.
     */
    private void updateCommentary() {
        // Standings are sampled at most every STANDINGS_INTERVAL seconds of race time, so lead
        // changes are not announced every frame.
        if (raceTime - lastStandingsAt < STANDINGS_INTERVAL) return;
        lastStandingsAt = raceTime;

        int[] order = race.standingsAt(raceTime);
        int leader = order[0];
        // Once the leader is home the order is settled, so neither lead changes nor run-in calls
        // are reported after that.
        boolean decided = positionOf(leader) >= RaceSimulator.LANE_LENGTH;

        if (leader != lastLeader && !decided) {
            // lastLeader is -1 only for the first sample after a race starts. That sample records
            // the leader silently, and "off" stays as the line.
            if (lastLeader != -1) { // the opening leader is not news
                commentary = Component.m_237110_("gui.evtano.race.commentary.lead",
                        Component.m_237115_(RaceHorse.FIELD.get(leader).nameKey()));
            }
            lastLeader = leader;
        }

        // Run-in: late in the race, report how close the finish is.
        float leadPos = positionOf(leader);
        // The run-in call starts once the leader passes 72% of 950, that is 684, and repeats at
        // most every RUNIN_INTERVAL seconds.
        if (leadPos / RaceSimulator.LANE_LENGTH > RUNIN_FROM && !decided
                && raceTime - lastRunInAt >= RUNIN_INTERVAL) {
            lastRunInAt = raceTime;
            // order[1] assumes the field has at least two runners. A gap under 18 position units
            // is called neck and neck.
            float gap = leadPos - positionOf(order[1]);
            commentary = gap < NECK_AND_NECK
                    ? Component.m_237115_("gui.evtano.race.commentary.neck")
                    : Component.m_237110_("gui.evtano.race.commentary.clear",
                    Component.m_237115_(RaceHorse.FIELD.get(leader).nameKey()));
        }
    }

    private void settle() {
        // The track is over: hand the room its casino music back.
        returnToCasinoMusic();
        // Unless the casino is open, the screen leaves on its own once the
        // result has been read.
        if (!ClientShopState.prismaOpen() && !ClientShopState.prismaAlwaysOpen()) {
            ejectIn = EJECT_DELAY;
        }
        RaceHorse winner = RaceHorse.FIELD.get(race.winner());
        // A payout counts as a win even for second or third place, so lastWin also records place
        // money.
        if (outcome != null && outcome.payout() > 0) {
            lastWin = outcome.payout();
            commentary = Component.m_237110_("gui.evtano.race.commentary.win",
                    Component.m_237115_(winner.nameKey()));
            // A winning place is rewarded; the first gets the bigger fanfare.
            playSound(outcome.place() == 1 ? SoundEvents.f_12275_ : SoundEvents.f_12211_.m_203334_(),
                    outcome.place() == 1 ? 1.2f : 1.0f);
        } else {
            commentary = Component.m_237110_("gui.evtano.race.commentary.lose",
                    Component.m_237115_(winner.nameKey()));
            playSound(SoundEvents.f_12209_.m_203334_(), 0.8f);
        }
    }

    // -- input ----------------------------------------------------------------

    public void onRaceResult(ClientboundRaceResultPacket packet) {
        // On a refused bet the screen returns to BETTING. The outcome and race stay null, so the
        // result plate and standings stay hidden.
        if (!packet.result().ok()) {
            phase = Phase.BETTING;
            refusal = packet.result().message();
            refusalAge = 0f;
            playSound(SoundEvents.f_12507_, 1.0f);
            return;
        }

        outcome = packet;
        // The race is replayed locally from the server's seed to draw it. Any
        // disagreement would mean our copy of the maths has drifted from the server's.
        race = RaceSimulator.simulate(packet.seed());
        // The replay only draws the race; the shown place and payout always come from the packet.
        // An empty server order skips the comparison, and the standings strip then falls back to
        // the replay's order.
        if (!Arrays.equals(race.finishOrder(), packet.finishOrder())
                && packet.finishOrder().length > 0) {
            EvtaNo.LOGGER.error(
                    "VegasCraft: the replayed race does not match the one the server settled (seed {}). "
                            + "Server order {}, replay {}. The result shown comes from the server.",
                    packet.seed(), Arrays.toString(packet.finishOrder()),
                    Arrays.toString(race.finishOrder()));
        }
        // The field is home when the last finisher crosses; the settle delay counts from that
        // moment. Ticks convert to seconds at 0.032 each, so tick 500 is 16 seconds.
        int last = race.finishOrder()[race.finishOrder().length - 1];
        // With a last finish at tick 400, fieldTime is 12.8 s and the result settles at 14.0 s
        // once RESULT_DELAY is added.
        fieldTime = race.finishTick()[last] * RaceSimulator.TICK_SECONDS;
        // Every spectacle clock is reset to zero so the throttles in spawnDust and
        // updateCommentary fire from the first frame of the new race.
        raceTime = 0;
        lastLeader = -1;
        lastStandingsAt = 0;
        lastRunInAt = 0;
        lastDustAt = 0;
        dust.clear();
        refusal = null;
        ejectIn = -1f;
        phase = Phase.RUNNING;
        ShopMusic.playRandom(List.of(ModSounds.RACE_MUSIC.get()), RACE_MUSIC_VOLUME, true);
        commentary = Component.m_237115_("gui.evtano.race.commentary.off");
        playSound(SoundEvents.f_12210_.m_203334_(), 1.4f);
    }

    /** A new selection starts a new ticket; the old outcome is no longer its money. */
    private void closeLastRace() {
        // Only a finished race is cleared. Picks during BETTING keep the phase, and WAITING or
        // RUNNING give no pick hitboxes at all.
        if (phase != Phase.FINISHED) return;
        phase = Phase.BETTING;
        outcome = null;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Hitboxes are rebuilt every frame in render, so a click only hits controls that were
        // actually drawn, and pickable, in the last frame.
        for (Hitbox box : hitboxes) {
            if (box.contains(mouseX, mouseY)) {
                if (f_96541_ != null) {
                    f_96541_.m_91106_().m_120367_(
                            SimpleSoundInstance.m_119752_(SoundEvents.f_12490_.m_203334_(), 1.0f));
                }
                String action = box.action();
                if (action.startsWith("pick:")) {
                    closeLastRace();
                    // The substring index is the length of the "pick:" prefix; the "stake:" branch
                    // below uses 6 for the same reason.
                    selectedLane = Integer.parseInt(action.substring(5));
                } else if (action.startsWith("stake:")) {
                    closeLastRace();
                    stakeIndex = Integer.parseInt(action.substring(6));
                } else switch (action) {
                    case "race" -> startRace();
                    case "back" -> m_7379_();
                    // Every action string is produced by this screen, so an unknown one means a
                    // hitbox and this switch have drifted apart.
                    default -> throw new IllegalStateException("Unknown race action: " + action);
                }
                return true;
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    private void startRace() {
        // The race hitbox is only added when a lane is picked and the stake is affordable. This
        // guard covers a call from elsewhere.
        if (selectedLane < 0) return;
        // WAITING removes the pick, stake and race hitboxes until the server answers, so a second
        // bet cannot be sent meanwhile.
        phase = Phase.WAITING;
        outcome = null;
        race = null;
        commentary = null;
        // The stake sent is the amount itself, not its index into STAKES.
        ShopNetwork.CHANNEL.sendToServer(new ServerboundRaceBetPacket(selectedLane, RaceManager.STAKES[stakeIndex]));
    }

    @Override
    public void m_7379_() {
        returnToCasinoMusic();
        if (f_96541_ != null) f_96541_.m_91152_(parent);
    }

    /** Hand the room its casino music back. */
    private void returnToCasinoMusic() {
        ShopMusic.playRandom(ShopScreen.casinoMusicPool(), CASINO_MUSIC_VOLUME, true);
    }

    private void playSound(SoundEvent sound, float pitch) {
        if (f_96541_ == null) return;
        f_96541_.m_91106_().m_120367_(SimpleSoundInstance.m_119752_(sound, pitch));
    }

    private static String formatStake(long stake) {
        // Only whole thousands are shortened: 5000 shows as "5k", and 2500 shows as "2,500".
        if (stake >= 1_000L && stake % 1_000L == 0L) {
            return (stake / 1_000L) + "k";
        }
        return String.format(Locale.ROOT, "%,d", stake);
    }

    // -- particle records -----------------------------------------------------

    private record Head(float x, float y, int color, float delay, int variant) {}

    private static final class Dust {
        final int lane;
        final float at;
        float age;
        Dust(int lane, float at) { this.lane = lane; this.at = at; }
    }

    private static final class Ember {
        float x, y;
        final float speed;
        final float duration;
        float age;
        final float startY;

        Ember(Random random, int width, int height) {
            this.x = random.nextFloat();
            // Embers start between 40% and 100% of the screen height and drift upward at 18 to 44
            // pixels per second.
            this.startY = height * (0.4f + random.nextFloat() * 0.6f); // 40–100% of height
            this.y = startY;
            this.speed = 18f + random.nextFloat() * 26f;
            this.duration = 4f + random.nextFloat() * 4f;
            // A random starting age staggers the embers, so they do not all appear and fade at
            // once.
            this.age = random.nextFloat() * duration;
        }

        void update(float delta, float height) {
            age += delta;
            // When its lifetime is up, an ember restarts at its own start height. Leaving the top
            // only wraps it to the bottom.
            if (age >= duration) {
                age = 0f;
                y = startY;
                return;
            }
            y -= speed * delta;
            if (y < -10f) y = height;
        }

        float fade() {
            float life = age / duration;
            // Brighten quickly, then fade gradually.
            return life < 0.15f ? life / 0.15f : 1f - (life - 0.15f) / 0.85f;
        }
    }
}

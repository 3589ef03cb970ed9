package com.evtano.client.gui;

import com.mojang.math.Axis;
import com.evtano.ModSounds;
import com.evtano.EvtaNo;
import com.evtano.client.ClientShopState;
import com.evtano.client.ShopMusic;
import com.evtano.client.WheelSpinSound;
import com.evtano.economy.PrismaManager;
import com.evtano.network.ShopNetwork;
import com.evtano.network.packet.ClientboundSpinResultPacket;
import com.evtano.network.packet.ServerboundPrismaActionPacket;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ItemStack;

/**
 * The casino wheel screen.
 * <p>
 * The outer chrome (backdrop, beams, embers, crest, rules, legend, the pulsing
 * spin button) surrounds a slot reel drawn by the shared {@link WheelReel}.
 * <p>
 * The spin result comes from the server first; the reel then turns to it and
 * reveals it when it stops.
 */
public class LuckyWheelScreen extends Screen {

    private static final int SPIN_DURATION_TICKS = 180;     // decelerate-to-stop slot feel
    private static final float TICKS_PER_SECOND = 20f;

    /** How long one spin takes, in seconds. */
    private static final float SPIN_SECONDS = 9.0f;

    // Layout proportions in design px, based on a 900x600 design.
    private static final float CREST_GAP = 10f;
    private static final float TITLE_GAP = 7f;
    private static final float TAGLINE_GAP = 8f;
    private static final float DESIGN_W = 900f;
    private static final float DESIGN_H = 600f;

    /** Seconds the spin button flashes after a refusal. */
    private static final float REFUSE_FLASH_SECONDS = 0.65f;
    /** Seconds a refusal line stays on screen. */
    private static final float REFUSAL_SECONDS = 4f;
    /** Seconds after the reel stops before the screen closes itself when the shop is shut. */
    private static final float EJECT_DELAY = 3.5f;
    /** Seconds to wait for the server's spin answer before unlocking the button. */
    private static final float ANSWER_TIMEOUT = 5f;

    private enum State {IDLE, SPINNING, STOPPED}

    private final Screen parent;
    private final Random random = new Random();

    private State state = State.IDLE;
    /** True while the player is dragging the reel; pauses the idle drift. */
    private boolean browsing;
    private float reelOffset;
    /**
     * Where this screen left the strip, remembered for the next one. NaN until the
     * wheel has been opened once, when a random place on the strip is picked.
     */
    private static float carriedOffset = Float.NaN;
    private float spinStart;
    private float spinTarget;
    private float spinElapsed = -1f;

    /**
     * The reel index the current spin stops on, or {@code Integer.MIN_VALUE}
     * before any spin.
     */
    private int pinnedIndex = Integer.MIN_VALUE;

    private boolean awaitingResult;
    private float awaitingFor;
    private ClientboundSpinResultPacket pending;
    private ClientboundSpinResultPacket revealed;
    private float revealAge;
    private Component refusal;
    private float refusalAge;
    /** Remaining time of the spin button's refusal flash. */
    private float refuseFlash;
    private final List<Confetti> confetti = new ArrayList<>();
    private final List<Ember> embers = new ArrayList<>();

    /** Little suns rising inside the prize-case glass. */
    private final List<Ember> caseEmbers = new ArrayList<>();
    private long lastFrameNanos;
    private float screenTime;

    /** Duration of the last frame, in seconds. */
    private float frameDeltaSeen;
    private WheelSpinSound spinSound;
    /** Seconds until the screen closes itself, or negative when no close is pending. */
    private float ejectIn = -1f;

    private float exitX;
    private float exitY;
    private float exitW;
    private float exitH;

    // Button layout (set during render, used by mouse handling).
    private float buttonX;
    private float buttonY;
    private float buttonW;
    private float buttonH;

    public LuckyWheelScreen(Screen parent) {
        super(Component.m_237115_("gui.evtano.prismashop.wheel"));
        this.parent = parent;
    }

    @Override
    protected void m_7856_() {
        // The true argument appears to force a new track on open; the per-frame call in render
        // passes false.
        ShopMusic.playRandom(ShopScreen.casinoMusicPool(), CASINO_MUSIC_VOLUME, true);
        embers.clear();
        for (int i = 0; i < EMBER_COUNT; i++) {
            embers.add(new Ember(random, f_96543_, f_96544_, true));
        }
        caseEmbers.clear();
        // The first time the wheel opens, the start is a whole cell between 0 and 999. Later
        // screens reuse the position carried over from the last close.
        if (Float.isNaN(carriedOffset)) {
            carriedOffset = random.nextInt(1000); // first visit: somewhere on the strip
        }
        reelOffset = carriedOffset;
        // A result that arrived while the wheel was closed is shown now, once.
        ClientboundSpinResultPacket waiting = ClientShopState.takePendingSpin();
        if (waiting != null) onSpinResult(waiting);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    /**
     * The design is scaled down to fit within the window, less a 12 px side margin and an 8 px top
     * and bottom margin, and is never scaled above 1. For a 474x316 window both axes give 0.5, so
     * s is 0.5.
     */
    private float scale() {
        return Math.min(Math.min(f_96543_ - 24, DESIGN_W) / DESIGN_W,
                Math.min(f_96544_ - 16, DESIGN_H) / DESIGN_H);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        // frameDelta must run exactly once per frame, because it moves the timestamp that the next
        // frame measures from.
        float dt = frameDelta();
        // The frame time is kept for helpers that do not take it as a parameter.
        frameDeltaSeen = dt;
        // lastDelta must be set before any helper reads delta(), including the case embers and the
        // refusal flash, or they would use the previous frame's time.
        lastDelta = dt;
        screenTime += dt;
        PrismaFrame.beginFrame();
        ShopMusic.playRandom(ShopScreen.casinoMusicPool(), CASINO_MUSIC_VOLUME, false);
        float s = scale();
        float pw = DESIGN_W * s;
        float ph = DESIGN_H * s;
        float px = (f_96543_ - pw) / 2f;
        float py = (f_96544_ - ph) / 2f;

        renderGuiFrame(g, px, py, pw, ph, s, dt);

        float cursor = py + 22f * s;
        cursor = renderCrest(g, px, cursor, pw, s);
        cursor = renderTitle(g, px, cursor, pw, s);

        // Count down the pending automatic close, if any.
        if (ejectIn >= 0f) {
            // The close countdown runs before the reel advances. The frame that reaches zero
            // returns right after switching screens and draws nothing more.
            ejectIn -= dt;
            if (ejectIn <= 0f) {
                ejectIn = -1f;
                m_7379_();
                return;
            }
        }
        // The spin and the wait advance before the sanctum draws, so the reel shows this frame's
        // offset and a stop is revealed on the same frame it happens.
        advanceSpin(dt);
        advanceAwaiting(dt);

        float sanctumH = 300f * s;
        renderSanctum(g, px + 24f * s, cursor, pw - 48f * s, sanctumH, s, mx, my);
        cursor += sanctumH + 14f * s;

        cursor = renderResultRow(g, px, cursor, pw, s, dt);
        cursor = renderSpinButton(g, px, cursor, pw, s, mx, my);
        renderStatus(g, px + 24f * s, cursor + 6f * s, pw - 48f * s, s);

        exitH = ExitButton.HEIGHT * s;
        exitW = ExitButton.widthAt(exitH);
        exitX = ExitButton.centredX(px, pw, exitH);
        exitY = ExitButton.footerY(py, ph, s);
        ExitButton.render(g, "wheel", exitX, exitY, exitH, mx, my, dt, 1f);

        renderVignette(g, px, py, pw, ph);
        renderConfetti(g, dt);
        PrismaFrame.endFrame("lucky wheel");
    }

    // ========== frame: the window ==========

    /** Dimmed backdrop, panel body, beam, clipped background layers and the rim. */
    private void renderGuiFrame(GuiGraphics g, float x, float y, float w, float h, float s, float dt) {
        g.m_280509_(0, 0, f_96543_, f_96544_, 0xD0000000);
        UiRender.roundedRectGradient(g, x, y, w, h * 0.45f, 0f, 0xFF170D08, 0xFF050302);
        UiRender.roundedRect(g, x, y + h * 0.45f, w, h * 0.55f, 0f, 0xFF050302); // deep void
        UiRender.glow(g, x + w * 0.15f, y - h * 0.05f, w * 0.70f, h * 0.28f, 0f,
                24f * s, 0xFF9B5CF0, 0.10f);
        renderBeam(g, x, y, w, h);

        // Each background layer is guarded on its own, so one that fails to draw
        // does not take the others down with it.
        UiRender.clipped(g, x, y, w, h, () -> {
            drawLayer("suka", () -> SukaBackdrop.render(g, x, y, w, h, screenTime, 0.85f));
            drawLayer("funkel", () -> SparkleOverlay.render(g, x, y, w, h, screenTime, 0.32f));
            drawLayer("symbols", () -> renderEmbers(g, dt));
        });

        // Double outer rim in two weights, with a thin black edge on the panel.
        UiRender.roundedRectOutline(g, x - 9f * s, y - 9f * s,
                w + 18f * s, h + 18f * s, 0f, 2f * s, 0xFF6E4C1E);
        UiRender.roundedRectOutline(g, x - 4f * s, y - 4f * s,
                w + 8f * s, h + 8f * s, 0f, 6f * s, 0xFF241408);
        UiRender.roundedRectOutline(g, x, y, w, h, 0f, 1f, 0xFF000000);
    }

    /**
     * Containment for a single background layer: if it throws, log that exactly this
     * effect is missing - once, because a broken layer would otherwise say so every
     * frame - and let the rest of the card render.
     */
    private final Set<String> brokenLayers = new HashSet<>();

    /** The frame time, read again wherever it is needed further down the stack. */
    private float lastDelta;

    private void drawLayer(String name, Runnable layer) {
        try {
            layer.run();
        } catch (RuntimeException e) {
            // Set.add returns false for a name already logged, so each broken layer is reported
            // only once for this screen.
            if (brokenLayers.add(name)) {
                EvtaNo.LOGGER.error(
                        "VegasCraft: background layer '{}' failed to draw and was skipped for the rest of this screen",
                        name, e);
            }
        }
    }

    /** One soft light beam across the whole window. */
    private void renderBeam(GuiGraphics g, float x, float y, float w, float h) {
        UiRender.clipped(g, x, y, w, h, () -> {
            float bandW = w * 0.10f;
            float centre = x + w * 0.32f;
            // Several stacked slivers fade the band out smoothly on both sides.
            for (int i = -3; i <= 3; i++) {
                // For i from -3 to 3 the slivers fade from 0.07 at the centre to 0.0175 at the
                // outer ones. The left slivers are violet and the right ones amber.
                float alpha = (1f - Math.abs(i) / 4f) * 0.07f;
                int color = i < 0 ? 0xFF9B5CF0 : 0xFFFFB457;
                UiRender.roundedRect(g, centre + i * bandW * 0.35f, y, bandW * 0.5f, h, 0f,
                        Theme.withAlpha(color, alpha));
            }
        });
    }

    private void renderEmbers(GuiGraphics g, float dt) {
        for (Ember ember : embers) {
            ember.update(dt, f_96544_);
            if (ember.popping) {
                renderPop(g, ember, ember.x, ember.y);
                continue;
            }
            if (ember.hidden()) continue;
            float alpha = ember.fade();
            if (alpha <= 0.02f) continue;
            // Drawn symbols are the aim points for clicks.
            ember.screenX = ember.x;
            ember.screenY = ember.y;
            ember.placed = true;
            // A warm halo, then the symbol.
            UiRender.glow(g, ember.x - ember.size / 2f, ember.y - ember.size / 2f,
                    ember.size, ember.size, ember.size / 2f, 4f, ember.color, 0.45f * alpha);
            ember.symbol.draw(g, ember.x, ember.y, ember.size, alpha * 0.75f);
        }
    }

    /** Darkening toward the edges of the card. */
    private void renderVignette(GuiGraphics g, float x, float y, float w, float h) {
        int steps = 8;
        for (int i = 0; i < steps; i++) {
            // Eight rings step inward to 7/16 of the shorter side, each fainter than the last.
            // Their combined overlap darkens the edges most.
            float inset = (i / (float) steps) * Math.min(w, h) * 0.5f;
            float ring = 1f - i / (float) steps;
            UiRender.roundedRectOutline(g, x + inset, y + inset,
                    w - inset * 2f, h - inset * 2f, 0f,
                    Math.max(1f, Math.min(w, h) * 0.06f),
                    Theme.withAlpha(0xFF000000, 0.10f * ring));
        }
    }

    // ========== frame: crest and plate title ==========

    private float renderCrest(GuiGraphics g, float x, float y, float w, float s) {
        // The casino brand lockup above the title.
        float scale = Math.max(0.55f, 0.75f * s * 1.7f);
        CasinoBrand.render(g, x + w / 2f, y, scale, 0xFFB98A3F, screenTime, 1f);
        return y + CasinoBrand.heightAt(scale) + CREST_GAP * s;
    }

    private float renderTitle(GuiGraphics g, float x, float y, float w, float s) {
        // The screen title in capitals, with a glow, a layered colour ramp and a shimmer.
        String word = Component.m_237115_("gui.evtano.prismashop.wheel").getString().toUpperCase(Locale.ROOT);
        float scale = Math.max(0.9f, 2.4f * s);
        float cx = x + w / 2f;

        // One line of text is 9 px tall before scaling, the same height that the plaque and rule
        // spacing rely on.
        float lockupH = 9f * scale;                     // one line of text at this scale
        // A tinted glow behind the title.
        UiRender.glow(g, cx - PrismaFrame.width(word, scale) / 2f - 10f, y - 4f,
                PrismaFrame.width(word, scale) + 20f, 16f * scale, 4f,
                14f * s, 0xFF9B5CF0, 0.55f);

        // A colour ramp stacked a little lower per layer, so the title reads as depth.
        int[] ramp = {0xFFFBE9FF, 0xFF9B5CF0, 0xFF6B2FAE, 0xFF2C1450};
        // The layers are drawn from the bottom up, so the lightest colour, offset zero, ends on
        // top.
        for (int i = ramp.length - 1; i >= 0; i--) {
            PrismaFrame.centered(g, word, cx, y + i * 1.2f * s, scale, ramp[i]);
        }
        // The face glints on its own clock.
        PrismaFrame.shimmer(g, word, cx, y, scale, screenTime);

        y += lockupH + TITLE_GAP * s;

        // A restrained tagline and a rule at the smaller scale.
        float labelScale = Math.max(0.55f, 0.8f * s * 1.5f);
        PrismaFrame.centered(g,
                Component.m_237115_("gui.evtano.prismashop.subtitle").getString(),
                cx, y, labelScale, Theme.withAlpha(0xFFE9DCC0, 0.6f));

        float ruleW = 230f * s;
        float ruleX = cx - ruleW / 2f;
        float ruleY = y + 9f * labelScale + TAGLINE_GAP * s;
        // The rule blooms from the middle: slivers alpha-faded to the ends,
        // gold centre and violet ends.
        int segments = 24;
        for (int i = 0; i < segments; i++) {
            // t runs from 0 to 1 inclusive over 24 slivers. fade peaks at the middle, and the
            // central 30 percent of the rule is gold.
            float t = i / (float) (segments - 1);
            float fade = 1f - Math.abs(t - 0.5f) * 2f;
            int color = (t < 0.35f || t > 0.65f) ? 0xFF9B5CF0 : 0xFFB98A3F;
            // Each sliver is one pixel wider than its share, so neighbouring slivers overlap and
            // no gaps show between them.
            UiRender.roundedRect(g, ruleX + t * ruleW, ruleY, ruleW / segments + 1f, 1f, 0f,
                    Theme.withAlpha(color, 0.7f * fade));
        }
        return ruleY + 12f * s;
    }

    // ========== the sanctum: prize case, reel, legend ==========

    private void renderSanctum(GuiGraphics g, float x, float y, float w, float h, float s, int mx, int my) {
        UiRender.roundedRectGradient(g, x, y, w, h, 0f, 0xFF150A1E, 0xFF08050C);
        UiRender.roundedRectOutline(g, x, y, w, h, 0f, 1f, 0xFF5B2A8A);
        // An interior halo inside the sanctum panel.
        UiRender.glow(g, x, y, w, h, 0f, 12f * s, 0xFF9B5CF0, 0.4f);

        // The sanctum header.
        float labelScale = Math.max(0.55f, 0.7f * s * 2f);
        String label = "\u2014  "
                + Component.m_237115_("gui.evtano.prismashop.sanctum").getString()
                + "  \u2014";
        PrismaFrame.centered(g, label, x + w / 2f, y + 12f * s, labelScale,
                Theme.withAlpha(0xFF9B5CF0, 0.85f));

        // The reel sits in a prize case - a casing around the shared WheelReel,
        // with a glass reflex sweeping across it and embers rising inside it.
        float caseX = x + 14f * s;
        float caseY = y + 34f * s;
        float caseW = w - 28f * s;
        float caseH = 158f * s + 28f * s;
        UiRender.roundedRectGradient(g, caseX, caseY, caseW, caseH, 0f, 0xFF1B0E2B, 0xFF0C0616);
        UiRender.roundedRectOutline(g, caseX, caseY, caseW, caseH, 0f, 1f, 0xFF5B2A8A);

        // The strip takes the inset between the casing's inner edge and the corner rivets.
        float reelX = caseX + 14f * s;
        float reelY = caseY + 14f * s;
        float reelW = caseW - 28f * s;
        float reelH = 158f * s;
        float reelAlpha = 1f;
        WheelReel.render(g, reelX, reelY, reelW, reelH, s, reelOffset,
                screenTime, reelAlpha, pinnedIndex,
                pending == null ? null : pending.tier(),
                pending == null ? null : pending.prize(),
                revealed != null, reelSpeed(), true);

        renderGlassReflex(g, reelX, reelY, reelW, reelH);
        renderCaseEmbers(g, caseX, caseY, caseW, caseH, s);

        // Four rivets in the casing corners.
        float rr = 7f * s;
        renderRivet(g, caseX + rr, caseY + rr, rr);
        renderRivet(g, caseX + caseW - rr, caseY + rr, rr);
        renderRivet(g, caseX + rr, caseY + caseH - rr, rr);
        renderRivet(g, caseX + caseW - rr, caseY + caseH - rr, rr);

        float legendY = caseY + caseH + 14f * s;
        renderLegend(g, x, legendY, w, s);
    }

    /** A slow glint of "glass" crossing the reels, like a prize-case pane catching light. */
    private void renderGlassReflex(GuiGraphics g, float x, float y, float w, float h) {
        UiRender.clipped(g, x + 1f, y + 1f, w - 2f, h - 2f, () -> {
            // The cycle value runs from 0 to 2 about every 11 s. Its second half carries the glint
            // past the right edge, where the clip hides it, which leaves a pause between glints.
            float cycle = (screenTime * 0.18f) % 2f;              // a reflex every few seconds
            float centre = x - w * 0.25f + cycle * w * 0.75f;
            for (int i = -4; i <= 4; i++) {
                float alpha = (1f - Math.abs(i) / 5f) * 0.09f;
                UiRender.roundedRect(g, centre + i * 5f - h * 0.25f, y, 4f, h, 0f,
                        Theme.withAlpha(0xFFFFFFFF, alpha));
            }
        });
    }

    private static final int CASE_EMBER_COUNT = 4;

    /** Slow suns drifting up inside the case glass - the same rising-ember physics as the field. */
    private void renderCaseEmbers(GuiGraphics g, float x, float y, float w, float h, float s) {
        // The case embers are created lazily on the first draw, because their area depends on the
        // case size, which is only known during render. m_7856_ clears them, so a resize rebuilds
        // them.
        if (caseEmbers.isEmpty()) {
            for (int i = 0; i < CASE_EMBER_COUNT; i++) {
                caseEmbers.add(new Ember(random, Math.round(w), Math.round(h + 20f * s), true));
            }
        }
        for (Ember e : caseEmbers) {
            // Reuse Ember's own motion in a coordinate space the size of the case.
            e.update(delta(), Math.round(h + 20f * s));
            if (e.popping) {
                renderPop(g, e, x + e.x, y + e.y);
                continue;
            }
            if (e.hidden()) continue;
            float a = e.fade() * 0.9f;
            if (a <= 0.02f) continue;
            float ex = x + e.x;
            float ey = y + e.y;
            e.screenX = ex;
            e.screenY = ey;
            e.placed = true;
            UiRender.glow(g, ex - e.size / 2f, ey - e.size / 2f, e.size, e.size,
                    e.size / 2f, 5f, e.color, 0.5f * a);
            e.symbol.draw(g, ex, ey, e.size * 0.85f, a * 0.8f);
        }
    }

    /** Frame time for the per-frame sub-components that do not take it as a param. */
    private float delta() {
        return lastDelta;
    }

    private void renderRivet(GuiGraphics g, float cx, float cy, float r) {
        UiRender.glow(g, cx - r / 2f, cy - r / 2f, r, r, r / 2f, 3f, 0xFFFFB457, 0.7f);
        UiRender.roundedRect(g, cx - r / 2f, cy - r / 2f, r, r, r / 2f, 0xFF6E4C1E);
        UiRender.roundedRect(g, cx - r * 0.35f, cy - r * 0.35f, r * 0.55f, r * 0.55f, r * 0.28f, 0xFFF0CD82);
    }

    /**
     * Legend: every rarity with its prize share, in its own colour, centred as one
     * row with a few sparkles per entry.
     */
    private void renderLegend(GuiGraphics g, float x, float y, float w, float s) {
        CasinoTheme.Rarity[] all = CasinoTheme.Rarity.values();
        float labelScale = Math.max(0.5f, 0.62f * s * 2f);

        // Measure the row first so it can be centred as one unit.
        float[] cellW = new float[all.length];
        float total = 0f;
        java.util.function.Function<CasinoTheme.Rarity, String> describe = r ->
                Component.m_237115_("gui.evtano.prismashop.rarity." + r.key).getString()
                + " " + CasinoTheme.percentOf(r) + "%";
        for (int i = 0; i < all.length; i++) {
            String text = describe.apply(all[i]);
            // Each cell is a 9 px sparkle lead, the label width and an 18 px trailing gap, all in
            // design px. The row is measured before drawing so it can be centred.
            cellW[i] = 9f * s + PrismaFrame.width(text, labelScale) + 18f * s;
            total += cellW[i];
        }
        float cursor = x + (w - total) / 2f;

        for (int i = 0; i < all.length; i++) {
            int color = all[i].color;
            // Sparkle: each entry flashes a few brief lights on a per-lane phase,
            // so the row shimmers out of sync. Only the positive half-cycle draws.
            for (int k = 0; k < 3; k++) {
                float gate = (float) Math.sin(screenTime * (1.7f + k * 0.43f)
                        + i * 1.1f + k * 2.1f);
                // Only the positive half of each sine draws, and the phases differ by lane and
                // entry, so each sparkle is visible about half the time and out of step with the
                // others.
                if (gate <= 0f) continue;
                float jx = (float) Math.cos(screenTime * 0.6 + k * 2.4) * 3f;
                float jy = (float) Math.sin(screenTime * 0.8 + k * 1.7) * 2.5f;
                UiRender.sparkle(g, cursor + 4f * s + jx, y + 4f * s + jy,
                        1.2f + gate * 2.2f, screenTime + k,
                        Theme.withAlpha(k == 1 ? 0xFFFFFFFF : color, gate));
            }
            // A soft glow of the rarity colour behind the label.
            UiRender.glow(g, cursor + 9f * s, y + 1f, PrismaFrame.width(describe.apply(all[i]), labelScale), 8f * labelScale, 3f, 4f,
                    color, 0.35f);
            PrismaFrame.text(g, describe.apply(all[i]), cursor + 9f * s, y, labelScale, color);
            cursor += cellW[i];
        }
    }

    /** A rotated diamond gem swatch. */
    private void renderLegendGem(GuiGraphics g, float cx, float cy, float r, int color) {
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(cx, cy, 0f);
        g.m_280168_().m_252781_(Axis.f_252403_.m_252977_(45f));
        UiRender.glow(g, -r / 2f, -r / 2f, r, r, 0f, 4f, color, 0.85f);
        UiRender.roundedRectGradient(g, -r / 2f, -r / 2f, r, r, 0f,
                Theme.lerp(color, 0xFFFFFFFF, 0.45f), color);
        UiRender.roundedRectOutline(g, -r / 2f, -r / 2f, r, r, 0f, 1f, Theme.withAlpha(0xFFFFFFFF, 0.55f));
        g.m_280168_().m_85849_();
    }

    // ========== frame: result row ==========

    private float renderResultRow(GuiGraphics g, float x, float y, float w, float s, float dt) {
        // The winner appears on the reel and in the plaques; this row shows a
        // refusal reason, or the spin hint while the wheel is idle.
        float h = 34f * s;
        float cx = x + w / 2f;
        float scale = Math.max(0.7f, 1.1f * s * 1.6f);

        // While a result is shown this row draws nothing and only ages the reveal.
        if (revealed == null) {
            if (refusal != null) {
                refusalAge += dt;
                // A refusal shows for four seconds and is then dropped. After that the idle hint
                // returns unless a spin or a wait is under way.
                if (refusalAge > REFUSAL_SECONDS) {
                    refusal = null;                 // let go of it once it has been read
                } else {
                    PrismaFrame.centered(g,
                            PrismaFrame.fit(refusal.getString(), scale, w - 40f * s),
                            cx, y + h / 2f - 4f, scale,
                            CasinoTheme.Rarity.MYTHIC.color);
                    return y + h;
                }
            }
            if (state == State.SPINNING || awaitingResult) {
                return y + h;      // nothing to hint while it spins
            }
            PrismaFrame.centered(g,
                    Component.m_237115_("gui.evtano.prismashop.spin_hint").getString(),
                    cx, y + h / 2f - 4f, scale * 0.8f, Theme.withAlpha(0xFFE9DCC0, 0.5f));
            return y + h;
        }

        revealAge += dt;
        return y + h;
    }

    // ========== frame: spin button ==========

    private float renderSpinButton(GuiGraphics g, float x, float y, float w, float s, int mx, int my) {
        buttonW = 220f * s;
        buttonH = 44f * s;
        float bx = x + (w - buttonW) / 2f;
        buttonX = bx;
        buttonY = y + 8f * s;
        boolean enabled = canSpin();
        boolean hovered = enabled && mx >= bx && mx < bx + buttonW && my >= buttonY && my < buttonY + buttonH;

        // After a refusal the border flashes red and fades out.
        if (refuseFlash > 0f) {
            // The flash decays with the real frame time, so it lasts 0.65 s whatever the frame
            // rate.
            refuseFlash = Math.max(0f, refuseFlash - lastDelta);
            float k = refuseFlash / REFUSE_FLASH_SECONDS;
            // Pulsing while it fades, so it reads as a warning.
            float pip = Math.abs((float) Math.sin(k * Math.PI * 2)) * k;
            UiRender.glow(g, bx, buttonY, buttonW, buttonH, 0f, 14f * s, 0xFFFF4B6B, 0.9f * pip);
            UiRender.roundedRectOutline(g, bx, buttonY, buttonW, buttonH, 0f,
                    2f * s, Theme.withAlpha(0xFFFF4B6B, pip));
        }
        // The pulse swings between 0.85 and 1.0 of full alpha.
        float pulse = 0.85f + 0.075f * (1f + (float) Math.sin(screenTime * 2.41660982217133));
        float alpha = enabled ? pulse * (hovered ? 1f : 0.9f) : 0.35f;
        float lift = 0f;
        if (enabled) {
            if (hovered) lift = 1.5f * s;
        }

        // Button face: a purple gradient inside a violet ring. Lifting on hover
        // moves the whole face, glow included.
        UiRender.glow(g, bx, buttonY - lift, buttonW, buttonH, 0f, 10f * s, 0xFF9B5CF0, 0.4f * alpha);
        UiRender.roundedRectGradient(g, bx, buttonY - lift, buttonW, buttonH, 0f,
                Theme.withAlpha(0xFF6B2FAE, alpha), Theme.withAlpha(0xFF2C1450, alpha));
        UiRender.roundedRectOutline(g, bx, buttonY - lift, buttonW, buttonH, 0f, 1f, Theme.withAlpha(0xFF9B5CF0, alpha));

        String label = spinLabel();
        float textScale = Math.max(0.6f, 0.85f * s * 1.6f);
        PrismaFrame.centered(g, PrismaFrame.fit(label, textScale, buttonW - 16f * s),
                bx + buttonW / 2f, buttonY - lift + buttonH / 2f - 4f * s,
                textScale, Theme.withAlpha(0xFFE9DCC0, enabled ? 1f : 0.5f));

        return buttonY + buttonH;
    }

    /**
     * Two plaques: the PRISMA balance and the last prize with its item and worth.
     */
    private void renderStatus(GuiGraphics g, float x, float y, float w, float s) {
        float gap = PLAQUE_GAP * s;

        String balLabel = Component.m_237115_("gui.evtano.prismashop.plaque.balance").getString();
        String balValue = String.format(Locale.ROOT, "%,d", ClientShopState.balance());

        ItemStack last = revealed == null ? ItemStack.f_41583_
                : ClientShopState.stackFor(revealed.prize());
        int winAccent = 0;
        String winWorth = "";
        if (!last.m_41619_() && revealed != null) {
            long value = ClientShopState.wheelValue(revealed.prize());
            winAccent = CasinoTheme.rarityOf(revealed.tier(), value).color;
            winWorth = String.format(Locale.ROOT, "%,d", value);
        }
        String lastLabel = Component.m_237115_("gui.evtano.prismashop.plaque.last_win").getString();
        String lastValue = last.m_41619_() ? Component.m_237115_("gui.evtano.prismashop.no_win").getString()
                : last.m_41786_().getString();

        float balW = plaqueWidth(s, balLabel, balValue, "", true, ItemStack.f_41583_, 0);
        float lastW = plaqueWidth(s, lastLabel, lastValue, winWorth, false, last, winAccent);
        // The two plaques share one row: the balance keeps its natural width and
        // the prize plaque is given the remainder (renderPlaque fits its own text).
        float rowAvail = w - balW - gap;
        // The prize plaque is cut to whatever the balance plaque leaves, so both fit on one row.
        // renderPlaque shortens its text to fit the narrower width.
        lastW = Math.min(lastW, rowAvail);
        // Both plaques share the taller height, so the row lines up even when only the prize
        // plaque has an accent and its larger value text.
        float plaqueH = Math.max(plaqueHeight(s, 0), plaqueHeight(s, winAccent));
        float totalRow = balW + gap + lastW;
        float rowX = x + (w - totalRow) / 2f;

        renderPlaque(g, rowX, y, balW, plaqueH, s, balLabel, balValue,
                true, ItemStack.f_41583_, 0, "");
        renderPlaque(g, rowX + balW + gap, y, lastW, plaqueH, s, lastLabel, lastValue,
                false, last, winAccent, winWorth);
    }

    private float plaqueHeight(float s, int accent) {
        float textScale = plaqueTextScale(s);
        float valueScale = plaqueValueScale(s, accent);
        return PLAQUE_PAD_Y * s + 9f * textScale + PLAQUE_LINE_GAP * s
                + 9f * valueScale + PLAQUE_PAD_Y * s;
    }

    /** Plaque layout constants in design px, multiplied by the screen scale where used. */
    private static final float PLAQUE_PAD = 7f;
    private static final float PLAQUE_PAD_Y = 6f;
    private static final float PLAQUE_LINE_GAP = 3f;
    private static final float PLAQUE_ICON_GAP = 6f;
    private static final float PLAQUE_GAP = 14f;

    private float plaqueTextScale(float s) {
        return Math.max(0.5f, 0.62f * s * 2f);
    }

    private float plaqueValueScale(float s, int accent) {
        // A non-zero accent marks a rarity-coloured win, and its value text draws 25 percent
        // larger instead of 10 percent larger.
        return plaqueTextScale(s) * (accent != 0 ? 1.25f : 1.1f);
    }

    /** Minimum plaque width and the gap before the worth tag, in design px. */
    private static final float PLAQUE_MIN_W = 92f;
    private static final float PLAQUE_WORTH_GAP = 8f;

    private float plaqueWidth(float s, String label, String value, String extra,
                              boolean coin, ItemStack stack, int accent) {
        float icon = iconSizeFor(s, coin, stack);
        float textScale = plaqueTextScale(s);
        float line1 = PrismaFrame.width(label, textScale);
        if (!extra.isEmpty()) {
            // The worth tag's reserved width must match the arithmetic in renderPlaque: the gap, a
            // 7 px coin, a 3 px space and the amount. Otherwise the label would be cut or overlap
            // the tag.
            line1 += PLAQUE_WORTH_GAP * s + 7f * s + 3f * s
                    + PrismaFrame.width(extra, textScale * 0.95f);
        }
        float textW = Math.max(line1, PrismaFrame.width(value, plaqueValueScale(s, accent)));
        return Math.max(PLAQUE_MIN_W * s,
                PLAQUE_PAD * s + icon + PLAQUE_ICON_GAP * s + textW + PLAQUE_PAD * s);
    }

    private static final float COIN_PLAQUE_SIZE = 18f;

    private float iconSizeFor(float s, boolean coin, ItemStack stack) {
        if (coin) return COIN_PLAQUE_SIZE * s;
        return stack.m_41619_() ? 12f * s : PLAQUE_ICON_MAX * s;
    }

    private static final float PLAQUE_ICON_MAX = 22f;

    private void renderPlaque(GuiGraphics g, float x, float y, float w, float h, float s, String label, String value,
                              boolean coinIcon, ItemStack stack, int accent, String extra) {
        UiRender.roundedRectGradient(g, x, y, w, h, 0f, 0xFF150C07, 0xFF0A0603);
        if (accent != 0) {
            UiRender.glow(g, x, y, w, h, 0f, 7f * s, accent, 0.45f);
            UiRender.roundedRectOutline(g, x, y, w, h, 0f, 1.6f, Theme.withAlpha(accent, 0.85f));
        } else {
            UiRender.roundedRectOutline(g, x, y, w, h, 0f, 1f, 0xFF6E4C1E);
        }

        UiRender.topRim(g, x, y, w, h, 0f, Theme.withAlpha(0xFFFFFFFF, 0.05f));

        float iconSize = iconSizeFor(s, coinIcon, stack);
        float iconX = x + PLAQUE_PAD * s;
        float iconY = y + h / 2f - iconSize / 2f;
        if (!stack.m_41619_() && accent != 0) {
            UiRender.glow(g, iconX, iconY, iconSize, iconSize, iconSize / 2f,
                    6f * s, accent, 0.55f);
        }
        if (coinIcon) {
            // The balance plaque's coin spins in its socket: squashed horizontally by
            // |cos|, with a floor so it never vanishes edge-on.
            // A floor of 0.12 keeps the coin from collapsing to zero width when it is edge-on.
            float squash = Math.max(0.12f, Math.abs((float) Math.cos(screenTime * 2.6)));
            UiRender.glow(g, iconX, iconY, iconSize * squash, iconSize,
                    iconSize / 2f, 3f, 0xFFFFB457, 0.6f);
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(iconX + iconSize / 2f, iconY + iconSize / 2f, 0f);
            g.m_280168_().m_85841_(squash, 1f, 1f);
            CoinIcon.draw(g, -iconSize / 2f, -iconSize / 2f, iconSize, 1f);
            g.m_280168_().m_85849_();
        } else if (!stack.m_41619_()) {
            UiRender.spinningItem(g, stack,
                    iconX + iconSize / 2f, iconY + iconSize / 2f, iconSize / 16f, 0f);
        }
        float textX = iconX + iconSize + PLAQUE_ICON_GAP * s;
        float textW = w - (textX - x) - PLAQUE_PAD * s;
        float textScale = plaqueTextScale(s);
        float valueScale = plaqueValueScale(s, accent);
        // Long labels and values are cut with fit(); a worth tag shrinks the label budget.
        float labelY = y + PLAQUE_PAD_Y * s;
        float valueY = labelY + 9f * textScale + PLAQUE_LINE_GAP * s;
        float labelBudget = textW;
        if (!extra.isEmpty()) {
            float worthSize = 7f * s;
            float worthW = worthSize + 3f * s + PrismaFrame.width(extra, textScale * 0.95f);
            float wx = textX + textW - worthW;
            // The label gets only the width left of the worth tag and its gap. fit() cuts it to
            // that width.
            labelBudget = textW - worthW - PLAQUE_WORTH_GAP * s;

            // The prize's worth: a small coin and the amount, right-aligned on the label line.
            CoinIcon.draw(g, wx, labelY + (9f * textScale - worthSize) / 2f, worthSize, 1f);
            PrismaFrame.text(g, extra, wx + worthSize + 3f * s, labelY, textScale * 0.95f,
                    Theme.withAlpha(0xFFF0CD82, 0.95f));
        }
        PrismaFrame.text(g, PrismaFrame.fit(label, textScale, labelBudget), textX, labelY,
                textScale, Theme.withAlpha(0xFFB98A3F, 0.9f));
        PrismaFrame.text(g, PrismaFrame.fit(value, valueScale, textW), textX, valueY,
                valueScale, accent != 0 ? accent : 0xFFE9DCC0);
    }

    // ========== behaviour ==========

    private boolean canSpin() {
        // The button is enabled only when the reel is idle or stopped and no answer is pending.
        return state != State.SPINNING && !awaitingResult;
    }

    /**
     * Speed of the reel strip at its current place in the spin, or zero when it is
     * not spinning. Also read by {@link WheelSpinSound}.
     */
    private float reelSpeed() {
        if (state != State.SPINNING) return 0f;
        // The speed is read by the spin sound's supplier every tick. It is zero outside a spin,
        // which silences the sound even if it has not been stopped yet.
        return CasinoTheme.velocity(Anim.clamp01(spinElapsed / SPIN_SECONDS));
    }

    private static String spinLabel() {
        return ClientShopState.hasFreeSpin()
                ? Component.m_237115_("gui.evtano.prismashop.spin_free").getString()
                : Component.m_237115_("gui.evtano.prismashop.spin_paid").getString();
    }

    private void advanceSpin(float dt) {
        // A stopped reel stays still until a drag switches it back to IDLE or a new result starts
        // a spin.
        if (state == State.STOPPED) return;
        if (state == State.IDLE) {
            // While idle the strip creeps forward by a quarter cell per second, unless the player
            // is holding it with a drag.
            if (!browsing) reelOffset += dt * 0.25f;  // slow idle drift - the reel is alive
            return;
        }
        spinElapsed += dt;
        float t = Anim.clamp01(spinElapsed / SPIN_SECONDS);
        reelOffset = spinStart + (spinTarget - spinStart) * CasinoTheme.travel(t);
        // Finishing a spin sets the offset exactly to the target, removing any float error from
        // the easing curve. It also reveals the pending result and sends CLAIM, in that order,
        // once per spin, because the state becomes STOPPED and this branch does not run again.
        if (t >= 1f) {
            state = State.STOPPED;
            // The screen closes itself only when the shop is shut and is not marked always open.
            // The countdown starts when the reel stops, so the player still sees the result.
            if (!ClientShopState.prismaOpen() && !ClientShopState.prismaAlwaysOpen()) {
                ejectIn = EJECT_DELAY;
            }
            // Resetting the elapsed time to -1 marks that no spin is in progress.
            spinElapsed = -1f;
            reelOffset = spinTarget;
            stopSpinSound();
            revealed = pending;
            revealAge = 0f;
            // A null pending value stops with no confetti, sound or claim. Only a spin that got a
            // server result asks for its prize.
            if (revealed != null) {
                spawnConfetti(isValuable(revealed.tier()));
                if (revealed.tier() == PrismaManager.Tier.NIGHT_POOL) {
                    playSound(ModSounds.NIGHTSHOP_WEAPON_WIN.get(), 1.0f);
                }
                playSound(ModSounds.COIN.get(), 1.3f);
                // Tell the server the reel has stopped so it can hand out the prize.
                ShopNetwork.CHANNEL.sendToServer(new ServerboundPrismaActionPacket(
                        ServerboundPrismaActionPacket.Action.CLAIM, 0));
            }
            return;
        }
    }

    private void advanceAwaiting(float dt) {
        if (!awaitingResult) return;
        awaitingFor += dt;
        // The wait for an answer is measured in frame time, so a paused or stalled client extends
        // it. frameDelta adds at most 0.1 s per frame.
        if (awaitingFor < ANSWER_TIMEOUT) return;
        awaitingResult = false;
        awaitingFor = 0f;
        // No answer in time: unlock the button and say so, without showing a result.
        stopSpinSound();
        EvtaNo.LOGGER.warn(
                "VegasCraft: no spin result within {}s - unlocking the wheel button",
                ANSWER_TIMEOUT);
        refuse(Component.m_237115_("gui.evtano.prismashop.no_answer"));
    }

    /**
     * Give a reason for not spinning: the reason is shown in the result row and the
     * button border flashes.
     */
    private void refuse(Component reason) {
        refusal = reason;
        refusalAge = 0f;
        refuseFlash = REFUSE_FLASH_SECONDS;
    }

    /** Server answered the spin. Called from the client packet dispatch. */
    public void onSpinResult(ClientboundSpinResultPacket packet) {
        // Any answer, good or bad, ends the wait. This must happen before the timeout in
        // advanceAwaiting fires, or that timeout would also show a no-answer refusal.
        awaitingResult = false;
        awaitingFor = 0f;
        // A refused spin leaves state, pending and revealed alone, so the reel keeps whatever it
        // last showed and the button unlocks again because awaitingResult is now false.
        if (!packet.result().ok()) {
            spinElapsed = -1f;
            stopSpinSound();
            refuse(packet.result().message());
            if (f_96541_ != null && f_96541_.f_91074_ != null) {
                f_96541_.f_91074_.m_5661_(packet.result().message(), true);
            }
            return;
        }
        // Clearing revealed hides the previous prize from the plaques and the reel while the new
        // spin is running.
        refusal = null;
        pending = packet;
        revealed = null;
        state = State.SPINNING;
        // The spin eases from wherever the strip is now, including any idle drift or drag, so the
        // reel never jumps when the result arrives.
        spinStart = reelOffset;
        // The pinned cell is always 48 to 51 whole cells past the current offset, so every spin
        // travels a long way forward no matter where the strip rests. With the offset at 12.7 the
        // floor is 12, so the target cell is 60 to 63.
        pinnedIndex = (int) Math.floor(reelOffset) + 48 + random.nextInt(4); // 48 to 51 cells ahead
        // Stop a little off the cell centre, so the stop does not look mechanical.
        float jitter = (random.nextFloat() * 2f - 1f) * 0.26119402f;
        spinTarget = pinnedIndex + jitter;
        spinElapsed = 0f;
        startSpinSound();
    }

    // ========== frame: sound ==========

    private void startSpinSound() {
        if (f_96541_ == null) return;
        // The sound is given a method reference rather than a value, so it follows the reel speed
        // for as long as it plays.
        spinSound = new WheelSpinSound(this::reelSpeed);
        f_96541_.m_91106_().m_120367_(spinSound);
    }

    private void stopSpinSound() {
        // Stopping the sound is a no-op when there is no sound, so the repeated calls on close,
        // timeout and refusal are harmless.
        if (f_96541_ == null || spinSound == null) return;
        f_96541_.m_91106_().m_120399_(spinSound);
        spinSound = null;
    }

    // ========== frame: confetti ==========

    private static boolean isValuable(PrismaManager.Tier tier) {
        return tier == PrismaManager.Tier.NIGHT_POOL || tier == PrismaManager.Tier.LEGENDARY || tier == PrismaManager.Tier.EPIC;
    }

    private static final int[] GOLD_PALETTE = {
            0xFFFFD966, 0xFFFFB457, 0xFFFFE9A8, 0xFFF0CD82, 0xFFFFFFFF};
    private static final int[] NORMAL_PALETTE = {
            0xFF9B5CF0, 0xFFB98A3F, 0xFFE9DCC0, 0xFF6B2FAE, 0xFFEF7CF0};

    private void spawnConfetti(boolean rich) {
        // A new win replaces any confetti still falling from the last one.
        confetti.clear();
        int count = 70;  // every win gets the same amount; only the palette changes
        int[] palette = rich ? GOLD_PALETTE : NORMAL_PALETTE;
        for (int i = 0; i < count; i++) {
            confetti.add(new Confetti(
                    f_96543_ / 2f + (random.nextFloat() - 0.5f) * f_96543_ * 0.5f,
                    f_96544_ * 0.45f + (random.nextFloat() - 0.5f) * 30f,
                    (random.nextFloat() - 0.5f) * 160f,
                    -60f - random.nextFloat() * 120f,
                    palette[random.nextInt(palette.length)],
                    2.5f + random.nextFloat() * 3.5f,
                    (random.nextFloat() - 0.5f) * 500f,
                    rich));
        }
    }

    private void renderConfetti(GuiGraphics g, float dt) {
        // Pieces older than three seconds are removed before the update. The fade starts at 2.2 s
        // and reaches zero at exactly 3 s.
        confetti.removeIf(c -> c.age > 3.0f);
        // The size cap of 500 is a safety net. One spawn makes 70 pieces, and each spawn clears
        // the earlier ones first.
        if (confetti.size() > 500) {
            // Confetti flood - clear it all
            EvtaNo.LOGGER.warn("VegasCraft: {} confetti pieces alive, clearing", confetti.size());
            confetti.clear();
        }
        for (Confetti c : confetti) {
            c.age += dt;
            // Gravity is 260 px per second squared. A piece launched at -120 px/s rises for about
            // 0.46 s before falling.
            c.vy += 260f * dt;    // gravity
            c.x += c.vx * dt;
            c.y += c.vy * dt;
            c.rotation += c.spin * dt;
            float fade = 1f;
            if (c.age > 2.2f) fade = 1f - (c.age - 2.2f) / 0.8f;
            if (fade <= 0f) continue;
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(c.x, c.y, 0f);
            g.m_280168_().m_252781_(Axis.f_252403_.m_252977_(c.rotation));
            UiRender.roundedRect(g, -c.size, -c.size * 0.45f, c.size * 2f, c.size * 0.9f, 1f,
                    Theme.withAlpha(c.color, fade));
            if (c.glitter) {
                float tw = 0.5f + 0.5f * (float) Math.sin(screenTime * 9.0 + c.rotation * 0.1);
                UiRender.sparkle(g, 0f, 0f, c.size * 1.1f * tw, screenTime,
                        Theme.withAlpha(0xFFFFFFFF, fade * tw));
            }
            g.m_280168_().m_85849_();
        }
    }

    private static final class Confetti {
        float x, y, vx, vy, rotation, age;
        final int color;
        final float size, spin;
        final boolean glitter;

        Confetti(float x, float y, float vx, float vy, int color, float size, float spin, boolean glitter) {
            this.x = x;
            this.y = y;
            this.vx = vx;
            this.vy = vy;
            this.color = color;
            this.size = size;
            this.spin = spin;
            this.glitter = glitter;
        }
    }

    // ========== frame: symbol swarm ==========

    /** Every symbol but the cherry flies. */
    private static final SlotSymbols[] FLYING_SYMBOLS = Arrays.stream(SlotSymbols.REEL_ORDER)
            .filter(s -> s != SlotSymbols.CHERRY).toArray(SlotSymbols[]::new);
    /** How long a hit symbol's burst plays. */
    private static final float POP_SECONDS = 0.35f;
    /** And how long it then stays gone. */
    private static final float RESPAWN_SECONDS = 1.6f;
    /** Click hit radius: a factor of the symbol size plus some slack. */
    private static final float POP_HIT_SCALE = 0.85f;
    private static final float POP_HIT_SLACK = 6f;
    /** Volume of the casino music. */
    private static final float CASINO_MUSIC_VOLUME = 0.55f;
    private static final int EMBER_COUNT = 7;

    /**
     * A slot symbol rising slowly through the screen; it can be clicked to pop it.
     */
    private static final class Ember {
        float x, y;
        final float startX, startY, drift, duration;
        final int color;
        /** The symbol this ember shows. */
        SlotSymbols symbol;
        float size;
        /** Where it was last drawn, screen coords: the aim point for a click. */
        float screenX, screenY;
        boolean placed;

        /**
         * Hit: {@link #POP_SECONDS} of burst, then it stays gone for
         * {@link #RESPAWN_SECONDS} and comes back wearing a fresh symbol.
         */
        boolean popping;
        float popAge;
        float respawnIn;
        private final Random random;
        float age;

        /**
         * Prewarming starts each ember at a random point in its cycle, so the swarm is already
         * spread out on the first frame instead of rising together from the bottom.
         */
        Ember(Random rng, int width, int height, boolean prewarm) {
            random = rng;
            startX = rng.nextFloat() * width;
            startY = height + 10f;
            x = startX;
            y = startY;
            drift = (rng.nextFloat() * 50f) - 25f;
            duration = 5f + rng.nextFloat() * 6f;
            color = rng.nextBoolean() ? 0xFFFFB457 : 0xFF9B5CF0;
            reroll();
            age = prewarm ? rng.nextFloat() * duration : 0f;
        }

        /** Reappear as a different symbol at a different size - the swarm stays interesting. */
        void reroll() {
            symbol = FLYING_SYMBOLS[random.nextInt(FLYING_SYMBOLS.length)];
            size = 9f + random.nextFloat() * 7f;
        }

        /** Popped away and waiting its turn to come back. */
        boolean hidden() {
            return respawnIn > 0f;
        }

        /** Advances the pop, the respawn wait, or the rise with its sideways drift. */
        void update(float dt, int height) {
            if (popping) {
                popAge += dt;
                if (popAge >= POP_SECONDS) {
                    popping = false;
                    respawnIn = RESPAWN_SECONDS;
                }
                return;
            }
            if (respawnIn > 0f) {
                respawnIn -= dt;
                // The ember stays hidden until the wait has fully run out. Then it comes back with
                // a new symbol at a random point in its rise, not at the bottom.
                if (respawnIn > 0f) return;
                reroll();   // respawn wearing a different symbol
                age = random.nextFloat() * duration;
            }
            age += dt;
            if (age > duration) {
                // Subtracting the duration keeps the overshoot, so the loop stays smooth even with
                // a large dt. dt is capped at 0.1 s and the duration is at least 5 s, so one
                // subtraction is enough.
                age -= duration;
            }
            float t = age / duration;
            // One full cycle rises through the height plus 40 px. Starting 10 below the bottom, it
            // ends 30 above the top, fully off screen on both ends.
            y = startY - t * (height + 40f);
            x = startX + drift * t;
        }

        float fade() {
            float t = age / duration;
            // The ember fades in over the first fifth of its cycle and out over the last fifth. A
            // pop resets nothing here, so fade stays between 0 and 1.
            if (t < 0.2f) return t / 0.2f;
            if (t > 0.8f) return (1f - t) / 0.2f;
            return 1f;
        }
    }

    /** The hit symbol's burst: swell it, then rings and a sparkle that fade out. */
    private void renderPop(GuiGraphics g, Ember ember, float x, float y) {
        float t = Anim.clamp01(ember.popAge / POP_SECONDS);
        float fade = 1f - t;
        if (fade <= 0f) return;
        // The symbol swells briefly in place.
        if (t < 0.25f) {
            float bloom = 1f + t * 1.6f;
            ember.symbol.draw(g, x, y, ember.size * bloom, fade);
        }
        // Two rings race outward.
        for (int ring = 0; ring < 2; ring++) {
            // The second ring grows faster, ending at 3.2 sizes against 2.4 for the first, so the
            // two rings separate as they expand.
            float r = ember.size * (0.5f + t * (1.9f + ring * 0.8f));
            UiRender.roundedRectOutline(g, x - r, y - r, r * 2f, r * 2f, r,
                    Math.max(1f, 2f * fade),
                    Theme.withAlpha(ring == 0 ? 0xFFFFFFFF : ember.color, fade * 0.8f));
        }
        // A sparkle at the moment of the hit.
        UiRender.sparkle(g, x, y, ember.size * fade, screenTime, Theme.withAlpha(0xFFFFFFFF, fade));
    }

    /** Pops the nearest visible symbol within reach of the click; logs when none is hit. */
    private boolean popAt(double mx, double my) {
        Ember hit = null;
        double best = Double.MAX_VALUE;
        int considered = 0;
        // Both swarms are searched together, and the nearest reachable symbol wins, whichever
        // swarm it is in.
        for (List<Ember> pool : List.of(embers, caseEmbers)) {
            for (Ember ember : pool) {
                if (ember.popping || ember.hidden() || !ember.placed) continue;
                considered++;
                double dx = mx - ember.screenX;
                double dy = my - ember.screenY;
                double d = Math.sqrt(dx * dx + dy * dy);
                // The reach is 0.85 of the symbol size plus 6 px. A 12 px symbol can be hit within
                // 16.2 px of its centre.
                if (d > ember.size * POP_HIT_SCALE + POP_HIT_SLACK) continue;
                if (d < best) {
                    best = d;
                    hit = ember;
                }
            }
        }
        if (hit == null) {
            EvtaNo.LOGGER.debug(
                    "VegasCraft: no flying symbol at {}x{} ({} were in reach range)",
                    Math.round(mx), Math.round(my), considered);
            return false;
        }
        hit.popping = true;
        hit.popAge = 0f;
        playSound(SoundEvents.f_11773_, 1.4f);
        return true;
    }

    // ========== frame: input ==========

    @Override
    public boolean m_6348_(double mx, double my, int button) {
        // Any button release ends browsing, not only the left one.
        browsing = false;   // release resumes the idle drift
        return super.m_6348_(mx, my, button);
    }

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        // Clicking a flying symbol pops it - no reward, just for fun.
        if (button == 0 && popAt(mx, my)) return true;
        // A width of zero means render has not yet laid out the exit button, so it cannot be hit
        // before the first frame.
        if (button == 0 && exitW > 0f
                && mx >= exitX && mx < exitX + exitW && my >= exitY && my < exitY + exitH) {
            playSound(SoundEvents.f_12490_.m_203334_(), 1.0f);
            m_7379_();
            return true;
        }
        // canSpin blocks a second request while one is in flight or the reel is turning. This
        // makes a double click send only one SPIN.
        if (canSpin() && mx >= buttonX && mx < buttonX + buttonW && my >= buttonY && my < buttonY + buttonH) {
            stopSpinSound();
            // The button stays locked until the server answers or the timeout
            // unlocks it.
            awaitingResult = true;
            awaitingFor = 0f;
            try {
                ShopNetwork.CHANNEL.sendToServer(new ServerboundPrismaActionPacket(
                        ServerboundPrismaActionPacket.Action.SPIN, 0));
            } catch (RuntimeException e) {
                // Sending failed: unlock the button and tell the player.
                awaitingResult = false;
                EvtaNo.LOGGER.error("VegasCraft: could not send the spin request", e);
                refuse(Component.m_237115_("gui.evtano.prismashop.no_answer"));
                return true;
            }
            playSound(SoundEvents.f_12490_.m_203334_(), 1.0f);
            return true;
        }
        return super.m_6375_(mx, my, button);
    }

    @Override
    public boolean m_7979_(double mx, double my, int button, double dx, double dy) {
        // Drag the reel to look at neighbours - purely client-side.
        if (state == State.SPINNING || button != 0) return super.m_7979_(mx, my, button, dx, dy);
        // A drag of one cell pitch in screen pixels moves the strip by one cell. At scale 1 a 134
        // px drag shifts it one whole cell.
        float pitch = 134f * scale();
        // This check also rejects NaN, so a degenerate scale never writes NaN into reelOffset.
        if (!(pitch > 0f)) return super.m_7979_(mx, my, button, dx, dy);
        reelOffset -= (float) dx / pitch;
        browsing = true;
        // Dragging a stopped reel returns it to IDLE, so the idle drift resumes from the dragged
        // place once the button is released.
        if (state == State.STOPPED) state = State.IDLE; // adopt this reel as the idle strip
        return true;
    }

    @Override
    public void m_7379_() {
        // The strip position is static, so the next wheel screen opens where this one left off.
        carriedOffset = reelOffset;
        stopSpinSound();
        ShopMusic.playRandom(ShopScreen.casinoMusicPool(), CASINO_MUSIC_VOLUME, true);
        if (f_96541_ != null) f_96541_.m_91152_(parent);
    }

    private void playSound(SoundEvent sound, float pitch) {
        if (f_96541_ == null) return;
        f_96541_.m_91106_().m_120367_(SimpleSoundInstance.m_119752_(sound, pitch));
    }

    private float frameDelta() {
        long now = System.nanoTime();
        // The first frame has no previous timestamp, so it reports zero elapsed time rather than
        // the time since the clock's origin.
        if (lastFrameNanos == 0L) {
            lastFrameNanos = now;
            return 0f;
        }
        float dt = (now - lastFrameNanos) / 1_000_000_000f;
        lastFrameNanos = now;
        // Clamped to 0.1 s so a stall, such as the window losing focus, advances spins, embers and
        // confetti by at most one tenth of a second instead of jumping ahead.
        return Math.min(0.1f, dt);
    }
}

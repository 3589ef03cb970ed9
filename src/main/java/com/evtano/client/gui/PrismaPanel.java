package com.evtano.client.gui;

import com.mojang.math.Axis;
import com.evtano.EvtaNo;
import com.evtano.client.ClientShopState;
import com.evtano.client.ShopMusic;
import com.evtano.economy.PokerManager;
import com.evtano.network.ShopNetwork;
import com.evtano.network.packet.ClientboundSpinResultPacket;
import com.evtano.network.packet.ServerboundPrismaActionPacket;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * The Casino panel.
 *
 * <p>Navigation: the main menu offers GAMES and TRADE sub-pages; each has its
 * own page text and content below it.
 */
public final class PrismaPanel {
    // Layout in a fixed design space, scaled so the whole panel fits.
    private static final float DESIGN_W = 900f;
    // Heights of the stacked bands on the main page.
    private static final float MARQUEE_H = 150f, STATUS_H = 62f, REELS_H = 88f, TABLE_H = 260f;
    private static final float DESIGN_H = MARQUEE_H + STATUS_H + REELS_H + TABLE_H;
    // The side frame around the bands.
    private static final float SIDE_PAD = 34f;
    private static final float BAND_GAP = 10f;
    // Never blow the panel past this scale.
    private static final float MAX_SCALE = 1.2f;
    // How strongly the animated casino loop shows through the gilded layers.
    private static final float CASINO_GIF_ALPHA = 0.45f;
    // Narrowest design width that keeps names and buttons readable.
    private static final float MIN_READABLE_W = 620f;
    // Shape of a game card: height : width.
    private static final float CARD_ASPECT = 1.12f;
    // Main-menu tile: height : width.
    private static final float MAIN_ASPECT = 0.62f;

    private static final ResourceLocation DIAMOND_A = EvtaNo.id("textures/gui/diamond_a.png");
    private static final ResourceLocation DIAMOND_B = EvtaNo.id("textures/gui/diamond_b.png");
    private static final ResourceLocation DIAMOND_C = EvtaNo.id("textures/gui/diamond_c.png");
    private static final int DIAMOND_A_W = 300, DIAMOND_A_H = 324;
    private static final int DIAMOND_B_W = 300, DIAMOND_B_H = 354;
    private static final int DIAMOND_C_W = 840, DIAMOND_C_H = 1032;

    private enum View { MAIN, GAMES, TRADE }
    /**
     * The panel opens on the main menu.
     */
    private View view = View.MAIN;
    // Last frame's time step, handed to the back button's animation.
    private float deltaSeconds;

    /**
     * Returns the casino to its main menu, so it does not reopen on the page
     * it was last showing.
     */

    public void reset() {
        // Only the page is reset; animation phases such as reel positions carry over to the next
        // visit.
        view = View.MAIN;
        hitboxes.clear(); // no stale click targets from the previous visit
    }

    private final List<Hitbox> hitboxes = new ArrayList<>();

    // Positions and spin phases of the little mini-reels in the strip.
    private final float[] miniReels = new float[5];
    private float previewOffset, previewTime;
    private static final float[] MINI_SPEEDS = {1.7f, 2.3f, 1.3f, 2.9f, 2.0f};

    // ---- Scene metrics: the arched row of marquee bulbs ----
    /** How far below the marquee's top edge the arch of bulbs starts. */
    private static final float ARCH_TOP = 22f;
    private static final float ARCH_SAG = 26f;
    /** Bulb core size and the three cumulative glow layers. */
    private static final float BULB_SIZE = 5.5f;
    private static final float HALO_WIDE = 18f, HALO_MID = 8f, HALO_TIGHT = 2.5f;
    /** Above this brightness a bulb also paints its white-hot core. */
    private static final float CORE_FROM = 0.45f;
    /** Rhythms of the animated scene: chase speed and per-bulb flicker. */
    private static final float ARCH_SPEED = 3.1f;
    private static final float FLICKER_RATE = 7.3f;
    private static final float FLICKER_DEPTH = 0.18f;

    // ---- Black Jack: the little intro that plays in the tile's preview -
    // two cards come flying in, then four chips roll in below them and the
    // whole preview fades out. The cycle repeats. Everything is a pure
    // function of the time within the cycle, derived from previewTime, so
    // nothing accumulates.
    private static final float BJ_ZYKLUS = 3.1f;   // sec. until the intro restarts
    private static final float BJ_KARTE_EINS = 0.25f;
    private static final float BJ_KARTE_ZWEI = 0.62f; // second card trails the first
    private static final float BJ_FLUG = 0.55f;    // eased flight window of one card
    private static final float BJ_AUS = 2.55f;     // when the whole intro starts fading
    private static final float BJ_AUS_DAUER = 0.55f;

    /**
     * Half-open box: the left and top edges count as inside, the right and bottom edges do not.
     */
    private record Hitbox(String action, float x, float y, float w, float h) {
        boolean contains(double mx, double my) {
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }
    }

    public void render(GuiGraphics graphics, int x, int y, int w, int h, int mouseX, int mouseY,
                       float delta, float time, float alpha) {
        deltaSeconds = delta;
        // Click targets are rebuilt from scratch every frame, so mouseClicked only ever sees the
        // tiles and buttons drawn in the most recent render; a click before the first render finds
        // an empty list and returns false.
        hitboxes.clear();
        PrismaFrame.beginFrame();
        // The mini-reel positions accumulate across frames at a fixed rate per reel, so the strip
        // keeps scrolling smoothly no matter how the panel's time argument jumps.
        for (int i = 0; i < miniReels.length; i++) miniReels[i] += delta * MINI_SPEEDS[i];
        previewOffset += delta * 0.3f;
        previewTime = time;

        // Uniform scale so the entire gilded frame fits the panel; every band is
        // centred below, so spare width splits evenly.
        float s = Math.min(MAX_SCALE, Math.min(h / DESIGN_H, w / MIN_READABLE_W));
        float pw = w;
        // When width limits the scale the content is shorter than the panel; the spare height is
        // split above and below by the py offset.
        float ph = Math.min(h, DESIGN_H * s);
        float px = x;
        float py = y + (h - ph) / 2f;

        // The gilded frame, drawn over the backdrop.
        UiRender.scissor(graphics, x, y, w, h);
        renderGui(graphics, px, py, pw, ph, s, time, alpha);
        float inner = px + SIDE_PAD * s;
        float innerW = pw - SIDE_PAD * 2f * s;
        // The animated casino loop rides above the frame on every page.
        GifLoop.CASINO.renderAdditive(graphics, px, py, pw, ph, time, CASINO_GIF_ALPHA * alpha);
        float by = py;
        switch (view) {
            case MAIN -> {
                // Marquee, status plaques, reel strip and tile table, stacked
                // top to bottom.
                renderMarquee(graphics, px, by, pw, s, time, alpha); by += MARQUEE_H * s;
                // Each band after the marquee loses BAND_GAP from its height while the cursor
                // still advances by the full band, leaving a gap of 10 design units between bands.
                renderStatus(graphics, inner, by, innerW, STATUS_H * s - BAND_GAP * s, s, time, alpha); by += STATUS_H * s;
                renderReels(graphics, inner, by, innerW, REELS_H * s - BAND_GAP * s, s, alpha); by += REELS_H * s;
                renderTable(graphics, inner, by, innerW, TABLE_H * s - BAND_GAP * s, s, mouseX, mouseY, time, alpha);
            }
            case GAMES -> renderSubView(graphics, px, py, pw, ph, inner, innerW, s, mouseX, mouseY, time, alpha,
                    gameTiles(), true);
            case TRADE -> renderSubView(graphics, px, py, pw, ph, inner, innerW, s, mouseX, mouseY, time, alpha,
                    tradeTiles(), false);
        }
        // A soft dark vignette over the panel.
        renderVignette(graphics, px, py, pw, ph, alpha);
        graphics.m_280618_();
        // Closes the frame opened above.
        PrismaFrame.endFrame("diamond casino");
    }

    // ================= Shared gilded frame =================
    /**
     * The gilded frame shared by every page: the backdrop, a three-band body
     * wash, soft glows, a fan of faint vertical glints and three engraved rim
     * lines.
     */
    private void renderGui(GuiGraphics graphics, float x, float y, float w, float h, float s, float time, float alpha) {
        // The backdrop first.
        PrismaBackdrop.render(graphics, x, y, w, h, time, alpha);
        // Body: three vertical gradient bands.
        UiRender.roundedRectGradient(graphics, x, y, w, h * 0.42f, 0, Theme.withAlpha(0xFF241408, 0.96f * alpha), Theme.withAlpha(0xFF170D08, 0.96f * alpha));
        UiRender.roundedRectGradient(graphics, x, y + h * 0.42f, w, h * 0.30f, 0, Theme.withAlpha(0xFF170D08, 0.96f * alpha), Theme.withAlpha(0xFF6A18B8, 0.90f * alpha));
        UiRender.roundedRectGradient(graphics, x, y + h * 0.72f, w, h * 0.28f, 0, Theme.withAlpha(0xFF6A18B8, 0.90f * alpha), Theme.withAlpha(0xFF050302, 0.96f * alpha));
        // Soft glows across the body.
        UiRender.glow(graphics, x + w * 0.12f, y - h * 0.05f, w * 0.76f, h * 0.30f, 0, 26f * s, 0xFFFFB457, 0.22f * alpha);
        UiRender.glow(graphics, x + w * 0.05f, y + h * 0.32f, w * 0.90f, h * 0.40f, 0, 34f * s, 0xFFB14BFF, 0.42f * alpha);
        UiRender.glow(graphics, x + w * 0.18f, y + h * 0.40f, w * 0.64f, h * 0.24f, 0, 22f * s, 0xFFD9A0FF, 0.22f * alpha);
        UiRender.glow(graphics, x + w * 0.20f, y + h * 0.86f, w * 0.60f, h * 0.14f, 0, 20f * s, 0xFFC9432A, 0.16f * alpha);
        // A fan of faint vertical glints left of centre.
        UiRender.scissor(graphics, x, y, w, h);
        for (int i = -3; i <= 3; i++) {
            // Glint opacity falls off linearly from the centre stripe: i = 0 gives full 0.055, i =
            // +/-3 gives a quarter of that.
            UiRender.roundedRect(graphics, x + w * 0.30f + i * 7 * s, y, 5f * s, h, 0, Theme.withAlpha(0xFFFFB457, (1f - Math.abs(i) / 4f) * 0.055f * alpha));
        }
        graphics.m_280618_();
        // Engraving: an outer line, a wide rim, and a faint inset line.
        UiRender.roundedRectOutline(graphics, x + 1f * s, y + 1f * s, w - 2f * s, h - 2f * s, 0, 2f * s, Theme.withAlpha(0xFF6E4C1E, alpha));
        UiRender.roundedRectOutline(graphics, x + 4f * s, y + 4f * s, w - 8f * s, h - 8f * s, 0, 4f * s, Theme.withAlpha(0xFF241408, alpha));
        UiRender.roundedRectOutline(graphics, x + 8f * s, y + 8f * s, w - 16f * s, h - 16f * s, 0, 1f, Theme.withAlpha(0xFFB98A3F, 0.35f * alpha));
        UiRender.topRim(graphics, x, y, w, h, 0, Theme.withAlpha(0xFFF0CD82, 0.18f * alpha));
    }

    // ================= Top marquee =================
    private void renderMarquee(GuiGraphics graphics, float x, float y, float w, float s, float time, float alpha) {
        // The arch of bulbs: a chase-lit marquee, each lit bulb wearing three
        // cumulative glow layers and, when bright enough, a white-hot core.
        int bulbs = 21;
        float archW = Math.min(640f * s, w * 0.88f);
        float archX = x + (w - archW) / 2f;
        int pattern = PrismaFrame.bulbPattern(time);
        float handover = PrismaFrame.bulbHandover(time);
        // Two passes: the halos of all bulbs paint first, the cores over them -
        // otherwise every bright bulb's wide halo would wash out already placed
        // core dots.
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < bulbs; i++) {
                // With 21 bulbs t runs 0, 0.05 ... 1, so the first and last bulbs sit on the arch
                // ends; the bulb count must stay above 1 or this divides by zero.
                float t = (float) i / (bulbs - 1);
                float bx = archX + t * archW;
                // 4 * (t - 0.5)^2 is 1 at both ends and 0 in the middle, so the ends sit ARCH_SAG
                // lower than the centre bulb: at t = 0 the bulb is 22 + 26 = 48 design units below
                // the top, at t = 0.5 only 22.
                float by = y + ARCH_TOP * s + 4f * (t - 0.5f) * (t - 0.5f) * ARCH_SAG * s; // parabola
                // Chase brightness for this bulb, scaled by the handover.
                float lit = PrismaFrame.bulbBrightness(pattern, i, bulbs, bulbs, time, ARCH_SPEED) * handover;
                // Flicker: a small per-bulb sine offset, so no two lamps pulse
                // together.
                float flicker = 1f - FLICKER_DEPTH * (0.5f + 0.5f * (float) Math.sin(time * FLICKER_RATE + i * 2.399f));
                // Clamped to 0..1 because the core alpha and glow strengths below assume a
                // brightness in that range.
                lit = Math.max(0f, Math.min(1f, lit * flicker));
                boolean bright = lit > 0.04f;
                // Pass 0 draws only dark bulbs and pass 1 only bright ones, so each bulb is
                // painted exactly once and all halos land after every dark lens.
                if ((pass == 0) == bright) continue;
                int colour = PrismaFrame.bulbColour(i);
                float d = Math.max(2f, BULB_SIZE * s);
                if (!bright) {
                    // Dark bulb: a flat lens, no halo.
                    UiRender.roundedRect(graphics, bx - d / 2f, by - d / 2f, d, d, d / 2f, Theme.withAlpha(colour, 0.16f * alpha));
                } else {
                    // The three layers, cumulative: wide soft halo, mid colour
                    // halo, then the bulb itself with a hot core on top.
                    UiRender.glow(graphics, bx - d / 2f, by - d / 2f, d, d, d / 2f, HALO_WIDE * s * lit, colour, 0.45f * lit * alpha);
                    UiRender.glow(graphics, bx - d / 2f, by - d / 2f, d, d, d / 2f, HALO_MID * s * lit, colour, 0.85f * lit * alpha);
                    UiRender.glow(graphics, bx - d / 2f, by - d / 2f, d, d, d / 2f, HALO_TIGHT * s * lit, colour, 1.0f * lit * alpha);
                    UiRender.roundedRect(graphics, bx - d / 2f, by - d / 2f, d, d, d / 2f, Theme.withAlpha(colour, (0.35f + 0.65f * lit) * alpha));
                    if (lit > CORE_FROM) {
                        float core = d * 0.46f;
                        // The core fades in from zero at CORE_FROM to full at lit = 1; for lit =
                        // 0.725 its alpha is (0.725 - 0.45) / 0.55 = 0.5.
                        UiRender.roundedRect(graphics, bx - core / 2f, by - core / 2f, core, core, core / 2f, Theme.withAlpha(0xFFFFFFFF, ((lit - CORE_FROM) / (1f - CORE_FROM)) * alpha));
                    }
                }
            }
        }
        // Crest line, then the title.
        float cx = x + w / 2f;
        float crestScale = Math.max(0.5f, 0.9f * s * 1.4f);
        PrismaFrame.centered(graphics, spaced(crestText()), cx, y + 62f * s, crestScale, Theme.withAlpha(0xFFB98A3F, alpha));

        // The title, drawn as a stack of offset copies from dark to light.
        String title = titleText().toUpperCase(java.util.Locale.ROOT);
        float ts = Math.max(0.9f, 3.4f * s);
        float ty = y + 78f * s;
        // Glow behind the title.
        UiRender.glow(graphics, cx - PrismaFrame.width(title, ts) / 2f - 10f, ty, PrismaFrame.width(title, ts) + 20f, 12f * ts, 4f, 16f * s, 0xFFFFB457, 0.35f * alpha);
        // Text ramp from pale cream on top down to dark bronze.
        int[] ramp = {0xFFFFFDF2, 0xFFFFF3D6, 0xFFF0CD82, 0xFFB98A3F, 0xFF8A5A20, 0xFF4A2E0C};
        for (int i = ramp.length - 1; i >= 0; i--) {
            PrismaFrame.centered(graphics, title, cx, ty + i * 1.3f * s, ts, Theme.withAlpha(ramp[i], alpha));
        }
        // Two glint sweeps across the title.
        PrismaFrame.shimmer(graphics, title, cx, ty, ts, time);
        PrismaFrame.shimmer(graphics, title, cx, ty, ts, time * 0.61f + 1.9f);

        // The diamond charms bob on either side of the title, tilted opposite ways.
        float charmW = 34f * s;
        float half = PrismaFrame.width(title, ts) / 2f;
        drawDiamond(graphics, DIAMOND_A, DIAMOND_A_W, DIAMOND_A_H,
                cx - half - charmW - 12f * s, ty - 4f * s + (float) Math.sin(time * 1.1) * 3f * s,
                charmW, -7f, time, alpha);
        drawDiamond(graphics, DIAMOND_B, DIAMOND_B_W, DIAMOND_B_H,
                cx + half + 12f * s, ty - 4f * s + (float) Math.sin(time * 1.1 + 1.7) * 3f * s,
                charmW, 7f, time, alpha);

        // Page subtitle under the title, then a gilded rule fading out to both ends.
        PrismaFrame.centered(graphics, spaced(subtitleText().toUpperCase(java.util.Locale.ROOT)),
                cx, y + 118f * s, crestScale, Theme.withAlpha(0xFFE9DCC0, 0.75f * alpha));
        float ruleW = 220f * s;
        int steps = 22;
        for (int i = 0; i < steps; i++) {
            float t = (float) i / (steps - 1);
            UiRender.roundedRect(graphics, cx - ruleW / 2f + t * ruleW, y + 136f * s, ruleW / steps + 1f, 1f, 0,
                    Theme.withAlpha(0xFFB98A3F, (1f - Math.abs(t - 0.5f) * 2f) * alpha));
        }
    }

    // The crest line above the title.
    private String crestText() {
        return Component.m_237115_("gui.evtano.prismashop.crest").getString();
    }

    private String titleText() {
        return switch (view) {
            case MAIN -> Component.m_237115_("gui.evtano.prismashop").getString();
            case GAMES -> Component.m_237115_("gui.evtano.casino.tab.games").getString();
            case TRADE -> Component.m_237115_("gui.evtano.casino.tab.trade").getString();
        };
    }

    private String subtitleText() {
        return switch (view) {
            case MAIN -> Component.m_237115_("gui.evtano.prismashop.subtitle").getString();
            case GAMES -> Component.m_237115_("gui.evtano.casino.games_info").getString();
            case TRADE -> Component.m_237115_("gui.evtano.casino.trade_info").getString();
        };
    }

    // ================= Sub-pages (GAMES / TRADE) =================

    private void renderSubView(GuiGraphics graphics, float px, float py, float pw, float ph, float inner, float innerW,
                               float s, int mouseX, int mouseY, float time, float alpha, List<Tile> tiles,
                               boolean square) {
        // Sub-page title + subtitle + a shine sweep.
        float cx = px + pw / 2f;
        String title = titleText().toUpperCase(java.util.Locale.ROOT);
        float ts = Math.max(0.8f, 2.4f * s);
        float ty = py + 26f * s;
        UiRender.glow(graphics, cx - PrismaFrame.width(title, ts) / 2f - 10f, ty, PrismaFrame.width(title, ts) + 20f, 12f * ts, 4f, 14f * s, 0xFFFFB457, 0.35f * alpha);
        // Text ramp from pale cream on top down to dark bronze.
        int[] ramp = {0xFFFFFDF2, 0xFFFFF3D6, 0xFFF0CD82, 0xFFB98A3F, 0xFF8A5A20, 0xFF4A2E0C};
        for (int i = ramp.length - 1; i >= 0; i--) {
            PrismaFrame.centered(graphics, title, cx, ty + i * 1.2f * s, ts, Theme.withAlpha(ramp[i], alpha));
        }
        PrismaFrame.shimmer(graphics, title, cx, ty, ts, time);
        sparkleRun(graphics, cx - PrismaFrame.width(title, ts) / 2f - 14f * s, ty + 6f * s, time, alpha);
        sparkleRun(graphics, cx + PrismaFrame.width(title, ts) / 2f + 14f * s, ty + 6f * s, time + 1.3f, alpha);
        PrismaFrame.centered(graphics, spaced(subtitleText().toUpperCase(java.util.Locale.ROOT)),
                cx, ty + 22f * s, Math.max(0.5f, 0.8f * s * 1.4f), Theme.withAlpha(0xFFE9DCC0, 0.75f * alpha));
        float ruleW = 320f * s;
        int steps = 26;
        for (int i = 0; i < steps; i++) {
            float t = (float) i / (steps - 1);
            UiRender.roundedRect(graphics, cx - ruleW / 2f + t * ruleW, ty + 36f * s, ruleW / steps + 1f, 1f, 0,
                    Theme.withAlpha(0xFFB98A3F, (1f - Math.abs(t - 0.5f) * 2f) * alpha));
        }

        // Back button top-left, inside the frame, on the shared exit button.
        float barY = ty + 46f * s;
        backButton(graphics, inner, barY, 96f * s, 22f * s, s, mouseX, mouseY, alpha);

        // The tiles, below the header.
        float rowY = barY + 30f * s;
        float rowH = py + ph - rowY - 16f * s;
        // Too short a space under the header on a cramped panel: no content band or tiles are
        // drawn, and no tile hitboxes are added this frame.
        if (rowH < 10f) return;
        // One band wraps the entry row as this page's content area.
        UiRender.roundedRectGradient(graphics, inner, rowY, innerW, rowH, 0,
                Theme.withAlpha(0xFF0C2B21, 0.78f * alpha), Theme.withAlpha(0xFF071B15, 0.78f * alpha));
        UiRender.roundedRectOutline(graphics, inner, rowY, innerW, rowH, 0, 1f, Theme.withAlpha(0xFF6E4C1E, alpha));
        float pad = 14f * s;
        float gutter = 14f * s;
        // Kept at least 1 so an empty tile list never divides by zero in the track width.
        int columns = Math.max(1, tiles.size());
        float availH = rowH - pad * 2f;
        // Tiles keep their aspect and fit both the track width and the row height.
        float trackW = (innerW - pad * 2f - gutter * (columns - 1)) / columns;
        float aspect = square ? CARD_ASPECT : MAIN_ASPECT;
        // A tile takes the narrower of its track width and the width that would make it exactly
        // fill the row height, so the aspect ratio always holds.
        float tileW = Math.min(trackW, availH / aspect);
        float tileH = tileW * aspect;
        float rowW = columns * tileW + (columns - 1) * gutter;
        float startX = inner + (innerW - rowW) / 2f;
        for (int i = 0; i < tiles.size(); i++) {
            renderTile(graphics, tiles.get(i), startX + i * (tileW + gutter), rowY + (rowH - tileH) / 2f, tileW, tileH, s, mouseX, mouseY, alpha);
        }
    }

    /** A little run of sparkles with start offsets so they never flash in sync. */
    private void sparkleRun(GuiGraphics graphics, float x, float y, float time, float alpha) {
        for (int i = 0; i < 3; i++) {
            float phase = time * (1.7f + i * 0.43f) + i * 2.1f;
            float lit = (float) Math.sin(phase);
            if (lit <= 0) continue;
            // The sparkles drift: each orbits its home point.
            float ox = (float) Math.cos(time * 0.6 + i * 2.4) * 4f;
            float oy = (float) Math.sin(time * 0.8 + i * 1.7) * 3f;
            UiRender.sparkle(graphics, x + ox, y + oy, 1.5f + 2.5f * lit, time + i,
                    Theme.withAlpha(i == 1 ? 0xFFF0CD82 : 0xFFFFFFFF, lit * alpha));
        }
    }

    // ================= Status =================
    /**
     * Live shop state: player balance on the left, opening status on the
     * right.
     */
    private void renderStatus(GuiGraphics graphics, float x, float y, float w, float h, float s, float time, float alpha) {
        float gap = 18f * s;
        float pw = (w - gap) / 2f;
        plaque(graphics, x, y, pw, h, s, time, alpha, true,
                Component.m_237115_("gui.evtano.prismashop.plaque.balance").getString(),
                String.format(java.util.Locale.ROOT, "%,d", com.evtano.client.ClientShopState.balance()));
        boolean always = com.evtano.client.ClientShopState.prismaAlwaysOpen();
        String heading = always ? Component.m_237115_("gui.evtano.prismashop.always_open").getString()
                : Component.m_237110_("gui.evtano.prismashop.closing",
                        formatTicks(com.evtano.client.ClientShopState.prismaTicksLeft())).getString();
        plaque(graphics, x + pw + gap, y, pw, h, s, time, alpha, false,
                Component.m_237115_("gui.evtano.prismashop.status").getString(), heading);
    }

    /** A stat plaque: dark plate, an optional spinning coin, a gilded label and value. */
    private void plaque(GuiGraphics graphics, float x, float y, float w, float h, float s, float time,
                        float alpha, boolean coin, String label, String value) {
        // Dark gradient plate, a fine rim and a faint top glint.
        UiRender.roundedRectGradient(graphics, x, y, w, h, 0, Theme.withAlpha(0xFF150C07, 0.90f * alpha), Theme.withAlpha(0xFF0A0603, 0.90f * alpha));
        UiRender.roundedRectOutline(graphics, x, y, w, h, 0, 1f, Theme.withAlpha(0xFF6E4C1E, alpha));
        UiRender.topRim(graphics, x, y, w, h, 0, Theme.withAlpha(0xFFFFFFFF, 0.04f * alpha));
        float textX = x + 14f * s;
        if (coin) {
            // A coin that spins by scaling its width.
            float flip = Math.max(0.12f, Math.abs((float) Math.cos(time * 2.6)));
            float d = Math.max(8f, 20f * s);
            float ccx = x + 16f * s;
            float ccy = y + h / 2f;
            UiRender.glow(graphics, ccx - d / 2f * flip, ccy - d / 2f, d * flip, d, d / 2f, 4f * s, 0xFFFFB457, 0.55f * alpha);
            graphics.m_280168_().m_85836_();
            graphics.m_280168_().m_252880_(ccx, ccy, 0f);
            graphics.m_280168_().m_85841_(flip, 1f, 1f);
            CoinIcon.draw(graphics, -d / 2f, -d / 2f, d, alpha);
            graphics.m_280168_().m_85849_();
            textX = x + 32f * s;
        }
        float ls = Math.max(0.5f, 0.85f * s * 1.4f);
        // Label and value, each cut to the plaque's width.
        PrismaFrame.text(graphics, PrismaFrame.fit(label, ls, w - (textX - x) - 12f * s), textX, y + h * 0.20f, ls, Theme.withAlpha(0xFFB98A3F, alpha));
        if (!value.isEmpty()) {
            PrismaFrame.text(graphics, PrismaFrame.fit(value, ls * 1.2f, w - (textX - x) - 12f * s), textX, y + h * 0.55f, ls * 1.2f, Theme.withAlpha(0xFFE9DCC0, alpha));
        }
    }

    // ================= Reel strip =================
    /** The marquee decoration: five reels scrolling on a dark plate. */
    private void renderReels(GuiGraphics graphics, float x, float y, float w, float h, float s, float alpha) {
        float box = Math.min(58f * s, h - 16f * s);
        // Below 4 px reels would not fit their band, so the strip is skipped entirely.
        if (box < 4f) return; // compact layout: never paint a reel outside its band
        float gap = 10f * s;
        float stripW = miniReels.length * box + (miniReels.length - 1) * gap + 28f * s;
        float sx = x + (w - stripW) / 2f;
        // Dark embossed plate.
        UiRender.roundedRectGradient(graphics, sx, y, stripW, h, 0, Theme.withAlpha(0xFF0A0603, 0.90f * alpha), Theme.withAlpha(0xFF150C07, 0.90f * alpha));
        UiRender.roundedRectOutline(graphics, sx, y, stripW, h, 0, 1f, Theme.withAlpha(0xFF6E4C1E, alpha));
        SlotSymbols[] symbols = SlotSymbols.REEL_ORDER;
        for (int i = 0; i < miniReels.length; i++) {
            float bx = sx + 14f * s + i * (box + gap);
            float by = y + (h - box) / 2f;
            UiRender.roundedRect(graphics, bx, by, box, box, 0, Theme.withAlpha(0xFF0C0803, alpha));
            UiRender.roundedRectOutline(graphics, bx, by, box, box, 0, 1f, Theme.withAlpha(0xFFB98A3F, 0.35f * alpha));
            // Three rows of symbols, clipped, offset by the fractional spin.
            UiRender.scissor(graphics, bx + 1f, by + 1f, box - 2f, box - 2f);
            // The integer part of the reel position picks which symbols show, the fractional part
            // slides them; at 2.3 the rows shift down by 0.3 of a box and base is 2.
            float frac = miniReels[i] - (float) Math.floor(miniReels[i]);
            int base = (int) Math.floor(miniReels[i]);
            for (int k = -1; k <= 1; k++) {
                float py = by + (k + frac) * box;
                // floorMod keeps the index in range when base - k + i goes negative or past the
                // symbol count; adding i offsets each reel so they show different symbols.
                symbols[Math.floorMod(base - k + i, symbols.length)]
                        .draw(graphics, bx + box / 2f, py + box / 2f, box * 0.78f, alpha);
            }
            graphics.m_280618_();
        }
    }

    // ================= Tile tables =================

    /** Shared layout: big tiles in a centred block, a diamond charm in the corner. */
    private void renderTable(GuiGraphics graphics, float x, float y, float w, float h, float s, int mouseX, int mouseY, float time, float alpha) {
        // Felt table: dark green with a double rim and a soft glow.
        UiRender.roundedRectGradient(graphics, x, y, w, h, 0, Theme.withAlpha(0xFF0C2B21, 0.80f * alpha), Theme.withAlpha(0xFF071B15, 0.80f * alpha));
        UiRender.roundedRectOutline(graphics, x, y, w, h, 0, 1f, Theme.withAlpha(0xFF6E4C1E, alpha));
        UiRender.roundedRectOutline(graphics, x + 1f, y + 1f, w - 2f, h - 2f, 0, 1f, Theme.withAlpha(0xFFB98A3F, 0.15f * alpha));
        UiRender.glow(graphics, x, y, w, h, 0, 14f * s, 0xFFB14BFF, 0.35f * alpha);

        float pad = 24f * s;
        float contentY = y + pad;
        float contentH = h - pad * 2f;
        List<Tile> tiles = tilesFor(view);
        float gutter = 16f * s;
        // MAIN lays its tiles out in one row, one track per entry; other pages
        // use four tracks of card-shaped tiles. Either way the tiles are
        // centred as a block.
        boolean haupt = view == View.MAIN;
        float form = haupt ? MAIN_ASPECT : CARD_ASPECT;
        // MAIN uses one track per tile so its tiles fill the row; other pages wrap into rows of
        // four.
        int track = haupt ? Math.max(1, tiles.size()) : 4;
        float trackW = (w - pad * 2f - gutter * (track - 1)) / track;
        float tileW = Math.min(trackW, contentH / form);
        float tileH = tileW * form;

        // Columns never exceed the tile count, so a short list is centred by its actual width
        // rather than four tracks.
        int columns = Math.max(1, Math.min(tiles.size(), track));
        float rowW = columns * tileW + (columns - 1) * gutter;
        float rowX = x + (w - rowW) / 2f;
        for (int i = 0; i < tiles.size(); i++) {
            float tx = rowX + (i % columns) * (tileW + gutter);
            // Integer division moves tiles past the column count onto later rows below the first.
            float ty = contentY + (i / columns) * (tileH + gutter);
            renderTile(graphics, tiles.get(i), tx, ty, tileW, tileH, s, mouseX, mouseY, alpha);
        }

        // A diamond charm in the bottom-right corner.
        float d = 26f * s;
        drawDiamond(graphics, DIAMOND_C, DIAMOND_C_W, DIAMOND_C_H, x + w - d - 6f * s, y + h - d * 1.3f + (float) Math.sin(time * 0.9 + 0.6) * 2f * s, d, 8f, time, alpha * 0.9f);
    }

    /** Door game preview: four doors, the third swinging open and shut. */
    private void renderDoorPreview(GuiGraphics graphics, float x, float y, float w, float h, float s, float alpha) {
        // A dark well the doors stand in.
        UiRender.roundedRectGradient(graphics, x, y, w, h, 1f, Theme.withAlpha(0xFF1A0F0A, 0.90f * alpha), Theme.withAlpha(0xFF050302, 0.95f * alpha));
        UiRender.roundedRectOutline(graphics, x, y, w, h, 1f, 1f, Theme.withAlpha(0xFF6E4C1E, 0.8f * alpha));
        // The idle demo swings one door open and shut every six seconds.
        float doorH = h * 0.78f;
        float slot = w / 4f;
        float baseY = y + (h - doorH) / 2f;
        // Uses wall-clock time rather than the panel's time, so this door's swing keeps running
        // independently of the other previews.
        double seconds = System.currentTimeMillis() / 1000.0;
        float cycle = (float) ((seconds % 6.0) / 6.0); // one swing beat every 6 s
        // Over the 6 s cycle the door opens during the first 25 %, stays open until 65 %, closes
        // by 90 % and rests shut for the last 10 %: at 3 s cycle = 0.5 and open = 1.
        float open = cycle < 0.25f ? cycle / 0.25f : cycle < 0.65f ? 1f : cycle < 0.9f ? 1f - (cycle - 0.65f) / 0.25f : 0f;
        int swinging = 2;
        for (int i = 0; i < 4; i++) {
            float dw = DoorArt.doorWidthAt(i, doorH);
            float dx = x + i * slot + (slot - dw) / 2f;
            if (i == swinging) {
                UiRender.roundedRect(graphics, dx, baseY, dw, doorH, 1f, Theme.withAlpha(0xFFFFB457, 0.30f * open * alpha)); // warm light
                DoorArt.doorOpening(graphics, i, dx, baseY, dw, doorH, open, alpha);
            } else {
                DoorArt.door(graphics, i, dx, baseY, dw, doorH, alpha);
            }
        }
    }

    /** Back button in the shared exit-button style. */
    private void backButton(GuiGraphics graphics, float x, float y, float w, float h, float s, int mouseX, int mouseY, float alpha) {
        float buttonH = ExitButton.HEIGHT * s;
        float buttonW = ExitButton.widthAt(buttonH);
        // The hitbox uses the exit button's own width for a 24-unit height, not the w and h passed
        // in, so the click area matches what ExitButton draws.
        hitboxes.add(new Hitbox("view:MAIN", x, y, buttonW, buttonH));
        // The animation key includes the current view, so GAMES and TRADE keep separate
        // back-button animation state.
        ExitButton.render(graphics, "casino:" + view, x, y, buttonH, mouseX, mouseY, deltaSeconds, alpha);
    }

    /** One tile: embossed plate, live preview or icon, caps title, info line. */
    private void renderTile(GuiGraphics graphics, Tile tile, float x, float y, float w, float h, float s,
                            int mouseX, int mouseY, float alpha) {
        // Disabled tiles never show hover and get no hitbox, so clicks on them fall through.
        boolean hovered = tile.enabled && mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
        if (tile.enabled) hitboxes.add(new Hitbox(tile.action, x, y, w, h));
        // Card body.
        UiRender.roundedRectGradient(graphics, x, y, w, h, 0, Theme.withAlpha(0xFF120A05, 0.92f * alpha), Theme.withAlpha(0xFF0A0603, 0.92f * alpha));
        UiRender.roundedRectOutline(graphics, x, y, w, h, 0, 1f, Theme.withAlpha(hovered ? 0xFFF0CD82 : 0xFF6E4C1E, alpha));
        // Rim glow, with two extra glows on hover.
        UiRender.glow(graphics, x, y, w, h, 0, 5f * s, 0xFFB98A3F, 0.28f * alpha);
        if (hovered) {
            UiRender.glow(graphics, x, y, w, h, 0, 10f * s, 0xFFB14BFF, 0.55f * alpha);
            UiRender.glow(graphics, x, y, w, h, 0, 6f * s, 0xFFFFB457, 0.4f * alpha);
        }
        // Four bulbs at the corners.
        float r = Math.max(1f, 1.5f * s);
        float inset = 5f * s;
        for (int i = 0; i < 4; i++) {
            // i = 0 and 2 take the left edge, 1 and 3 the right; i < 2 picks the top row, so the
            // four bulbs cover all corners.
            float rx = x + (i % 2 == 0 ? inset : w - inset);
            float ry = y + (i < 2 ? inset : h - inset);
            UiRender.glow(graphics, rx - r, ry - r, r * 2f, r * 2f, r, 2f * s, 0xFFFFB457, 0.5f * alpha);
            UiRender.roundedRect(graphics, rx - r, ry - r, r * 2f, r * 2f, r, Theme.withAlpha(0xFFB98A3F, alpha));
        }
        // Contents: a live preview when the tile owns one, else an icon.
        if (tile.preview) {
            // Preview choice hangs on the action string; any game tile whose action is not listed
            // here gets the wheel preview.
            if ("open_race".equals(tile.action)) {
                renderRacePreview(graphics, x + w * 0.1f, y + h * 0.1f, w * 0.8f, h * 0.4f, s, alpha);
            } else if ("open_poker".equals(tile.action)) {
                renderPokerPreview(graphics, x + w * 0.1f, y + h * 0.1f, w * 0.8f, h * 0.4f, s, alpha);
            } else if ("open_doorgame".equals(tile.action)) {
                renderDoorPreview(graphics, x + w * 0.1f, y + h * 0.1f, w * 0.8f, h * 0.4f, s, alpha);
            } else if ("open_blackjack".equals(tile.action)) {
                renderBlackjackPreview(graphics, x + w * 0.1f, y + h * 0.1f, w * 0.8f, h * 0.4f, s, alpha);
            } else {
                // The live wheel: a scrolling WheelReel on a dark well.
                renderLivePreview(graphics, x + w * 0.10f, y + h * 0.10f, w * 0.80f, h * 0.40f, s, alpha);
            }
        } else if (tile.action.startsWith("view:")) {
            // A slot machine showing the sub-menu's own symbol.
            SlotMachine.render(graphics, x + w * 0.06f, y + h * 0.06f, w * 0.88f, h * 0.48f, s, previewTime, tile.icon, alpha);
        } else {
            tile.icon.draw(graphics, x + w / 2f, y + h * 0.34f, h * 0.36f, alpha);
        }
        // Title + optional tagline, each fitted to the card so long text stays
        // inside at any GUI scale.
        float ns = Math.max(0.55f, 1.0f * s * 1.5f);
        shrinkToFit(graphics, tile.name.toUpperCase(java.util.Locale.ROOT), x + w / 2f, y + h * 0.62f,
                ns, w - 10f * s, Theme.withAlpha(0xFFE9DCC0, (tile.enabled ? 1f : 0.45f) * alpha));
        if (!tile.tagline.isEmpty()) {
            shrinkToFit(graphics, tile.tagline, x + w / 2f, y + h * 0.87f, ns * 0.72f,
                    w - 6f * s, Theme.withAlpha(0xFFFFB457, 0.9f * alpha));
        }
        // Info line.
        shrinkToFit(graphics, tile.info, x + w / 2f, y + h * 0.78f, ns * 0.8f, w - 6f * s,
                Theme.withAlpha(0xFFF0CD82, (tile.enabled ? 1f : 0.45f) * alpha));
        if (!tile.enabled) {
            // Disabled tiles are dimmed; finished ones less deeply, locked ones
            // also get a question mark.
            UiRender.roundedRect(graphics, x, y, w, h, 0, Theme.withAlpha(0xFF000000, (tile.done ? 0.32f : 0.5f) * alpha));
            if (!tile.done) {
                SlotSymbols.QUESTION.draw(graphics, x + w / 2f, y + h / 2f, h * 0.3f, alpha);
            }
        }
    }

    /**
     * A live poker preview for the game tile: three card backs fanned on a felt
     * patch, gently rocking.
     */
    private void renderPokerPreview(GuiGraphics graphics, float x, float y, float w, float h, float s, float alpha) {
        // A dark felt patch under the cards.
        UiRender.roundedRectGradient(graphics, x, y, w, h, 0, Theme.withAlpha(0xFF0D2A1A, alpha), Theme.withAlpha(0xFF07180F, alpha));
        UiRender.roundedRectOutline(graphics, x, y, w, h, 0, 1f, Theme.withAlpha(0xFF7C1B20, alpha));
        float cardH = h * 0.72f;
        float cardW = CardArt.widthAt(cardH);
        float cx = x + w / 2f;
        float cy = y + h / 2f;
        float spread = cardW * 0.60f;
        // The three card back styles, one per card.
        CardArt.Back[] rueckseiten = {CardArt.Back.NORMAL, CardArt.Back.VIP, CardArt.Back.TURNIER};
        // Drawn left, right, then middle, so the middle card lies on top.
        int[] folge = {0, 2, 1};
        for (int k = 0; k < folge.length; k++) {
            int i = folge[k];
            float phase = previewTime * 1.6f + i * 2.1f;
            // seite is -1, 0 or 1 for the left, middle and right card, so the middle card neither
            // tilts nor shifts sideways.
            float seite = (i - 1f);                                 // -1,0,1
            float tilt = seite * (7f + 2.5f * (float) Math.sin(phase));
            float lift = 1.5f * (float) Math.sin(phase + 0.7f) * s;
            float ox = cx + seite * spread;
            // Translate to the card centre, rotate, then shift back by half the card, so the card
            // rotates about its own centre.
            graphics.m_280168_().m_85836_();
            graphics.m_280168_().m_252880_(ox, cy + lift, 0f);
            graphics.m_280168_().m_252781_(Axis.f_252403_.m_252977_(tilt));
            graphics.m_280168_().m_252880_(-cardW / 2f, -cardH / 2f, 0f);
            CardArt.drawRaised(graphics, -1, 0f, 0f, cardH, alpha, rueckseiten[i]);
            graphics.m_280168_().m_85849_();
        }
    }

    /**
     * A live animated preview of the wheel reel for the game tile:
     * the shared {@link WheelReel} scrolling at a tile-sized scale over the dark well.
     */
    private void renderLivePreview(GuiGraphics graphics, float x, float y, float w, float h, float s, float alpha) {
        // Dark window well, so the coloured prize slices read against the page.
        UiRender.roundedRect(graphics, x, y, w, h, 0, Theme.withAlpha(0xFF0C0803, alpha));
        UiRender.roundedRectOutline(graphics, x, y, w, h, 0, 1f, Theme.withAlpha(0xFF6E4C1E, alpha));
        // WheelReel is laid out for a reel row about 158 px tall; scale it down
        // to this small window.
        float previewScale = h / 158f;
        WheelReel.render(graphics, x + 1f, y + 1f, w - 2f, h - 2f, previewScale, previewOffset, previewTime, alpha,
                Integer.MIN_VALUE, null, null, false, 0f, false);
        // A small rim glow so the preview ties into the tile.
        UiRender.glow(graphics, x, y, w, h, 0, 5f * s, 0xFFB14BFF, 0.35f * alpha);
    }

    /**
     * A live horse race preview for the game tile: one dot per horse running
     * its lane, paced by the horse's speed, with finish posts on the right.
     */
    private void renderRacePreview(GuiGraphics graphics, float x, float y, float w, float h, float s, float alpha) {
        UiRender.roundedRectGradient(graphics, x, y, w, h, 0, Theme.withAlpha(0xFF20402A, alpha), Theme.withAlpha(0xFF1A3624, alpha));
        UiRender.roundedRectOutline(graphics, x, y, w, h, 0, 1f, Theme.withAlpha(0xFF6E4C1E, alpha));
        int lanes = com.evtano.race.RaceHorse.COUNT;
        float laneH = h / lanes;
        for (int lane = 0; lane < lanes; lane++) {
            com.evtano.race.RaceHorse horse = com.evtano.race.RaceHorse.FIELD.get(lane);
            float ly = y + lane * laneH;
            if (lane > 0) UiRender.roundedRect(graphics, x, ly, w, 1f, 0, Theme.withAlpha(0xFF12241A, alpha));
            // Pace follows the horse's speed.
            float pace = 0.10f + horse.speed() * 0.02f;
            // Each lane starts 0.17 of a lap later than the one above so the dots are spread out,
            // and % 1 wraps each horse back to the start after the finish.
            float t = (previewTime * pace + lane * 0.17f) % 1f;
            float rx = x + 2f + t * (w - 12f);
            // A glowing dot in the horse's colour.
            UiRender.glow(graphics, rx, ly + laneH * 0.20f, laneH * 0.6f, laneH * 0.6f, laneH * 0.30f, 3f, horse.color(), 0.7f * alpha);
            UiRender.roundedRect(graphics, rx, ly + laneH * 0.25f, laneH * 0.5f, laneH * 0.5f, laneH * 0.25f, Theme.withAlpha(horse.color(), alpha));
        }
        // Finish posts: a dashed run along the right edge.
        float postX = x + w - 5f;
        for (float cy = y; cy < y + h; cy += 4f) {
            // The last dash is cut to the space left so it never spills below the track.
            UiRender.roundedRect(graphics, postX, cy, 3f, Math.min(2f, (y + h) - cy), 0, Theme.withAlpha(0xFFF4F0E6, alpha));
        }
    }

    // ================= Shared vignette =================
    /**
     * A soft dark vignette: concentric outlines, fainter toward the centre.
     */
    private void renderVignette(GuiGraphics graphics, float x, float y, float w, float h, float alpha) {
        int steps = 8;
        for (int i = 0; i < steps; i++) {
            // Insets run from 0 up to 7/8 of half the shorter side, and opacity falls from 0.09 at
            // the rim toward zero inward, so edges darken most.
            float inset = (float) i / steps * Math.min(w, h) * 0.5f;
            UiRender.roundedRectOutline(graphics, x + inset, y + inset, w - inset * 2f, h - inset * 2f, 0,
                    Math.max(1f, Math.min(w, h) * 0.05f),
                    Theme.withAlpha(0xFF000000, 0.09f * (1f - (float) i / steps) * alpha));
        }
    }

    // ================= Tile data =================

    /** One tile: button plate, optional mini preview, label, info line. */
    private record Tile(String action, String name, String info, String tagline, SlotSymbols icon, boolean enabled,
                        boolean preview, boolean done) {
        Tile(String action, String name, String info, SlotSymbols icon, boolean enabled) {
            this(action, name, info, "", icon, enabled, false, false);
        }

        static Tile completed(String action, String name, String info, SlotSymbols icon) {
            return new Tile(action, name, info, "", icon, false, false, true);
        }

        static Tile game(String action, String name, String info, String tagline, SlotSymbols icon) {
            return new Tile(action, name, info, tagline, icon, true, true, false);
        }
    }

    /** Live free spin status for the wheel tile. */
    private static String freeSpinLine() {
        long seconds = com.evtano.client.ClientShopState.freeSpinSecondsLeft();
        // Zero or less means the free spin is available now.
        if (seconds <= 0) return Component.m_237115_("gui.evtano.prismashop.free_spin_ready").getString();
        return Component.m_237110_("gui.evtano.prismashop.free_spin_in",
                String.format(java.util.Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60)).getString();
    }

    /**
     * Draws tile text centred, shrinking it down to 60% of its scale to fit,
     * then cutting whatever still overflows.
     */
    private void shrinkToFit(GuiGraphics graphics, String text, float cx, float y, float scale, float maxWidth, int colour) {
        float use = scale;
        while (use > scale * 0.6f && PrismaFrame.width(text, use) > maxWidth) use -= scale * 0.04f;
        PrismaFrame.centered(graphics, PrismaFrame.fit(text, use, maxWidth), cx, y, use, colour);
    }

    /** Live free door run status for the doors tile. */
    private static String freeDoorRunLine() {
        long seconds = com.evtano.client.ClientShopState.freeDoorRunSecondsLeft();
        if (seconds <= 0) return Component.m_237115_("gui.evtano.doorgame.free_try_ready").getString();
        return Component.m_237110_("gui.evtano.doorgame.free_try_in",
                String.format(java.util.Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60)).getString();
    }

    private void resetMusicOnViewChange() {
        ShopMusic.reset();
    }

    private List<Tile> tilesFor(View which) {
        return switch (which) {
            case MAIN -> mainTiles();
            case GAMES -> gameTiles();
            case TRADE -> tradeTiles();
        };
    }

    /** The casino's front doors: GAMES and TRADE. */
    private List<Tile> mainTiles() {
        List<Tile> tiles = new ArrayList<>();
        tiles.add(new Tile("view:GAMES", Component.m_237115_("gui.evtano.casino.tab.games").getString(),
                Component.m_237115_("gui.evtano.casino.games_info").getString(),
                SlotSymbols.SEVEN, true));
        tiles.add(new Tile("view:TRADE", Component.m_237115_("gui.evtano.casino.tab.trade").getString(),
                Component.m_237115_("gui.evtano.casino.trade_info").getString(),
                SlotSymbols.COIN, true));
        return tiles;
    }

    /** GAMES page: the wheel and the minigames. Each slogan names a concrete
     *  payout or stake: the jackpot as a sum, the poker stakes, the door-run
     *  number, the race's top win and the blackjack numbers. */
    private List<Tile> gameTiles() {
        List<Tile> tiles = new ArrayList<>();
        // The wheel's jackpot as the big number.
        tiles.add(Tile.game("open_wheel", Component.m_237115_("gui.evtano.prismashop.wheel").getString(),
                Component.m_237110_("gui.evtano.casino.wheel_slogan_b",
                        String.format(java.util.Locale.ROOT, "%,d", 80_000L)).getString(),
                freeSpinLine(), SlotSymbols.HORSESHOE));
        // The lowest and highest table stakes.
        tiles.add(Tile.game("open_poker", Component.m_237115_("gui.evtano.poker.title").getString(),
                Component.m_237110_("gui.evtano.casino.poker_slogan",
                        Money.compact(PokerManager.Stakes.LOW.min),
                        Money.compact(PokerManager.Stakes.HIGH.min)).getString(),
                Component.m_237115_("gui.evtano.casino.poker_tagline").getString(), SlotSymbols.DIAMOND));
        // The door-run pitch.
        tiles.add(Tile.game("open_doorgame", Component.m_237115_("gui.evtano.doorgame.title").getString(),
                Component.m_237110_("gui.evtano.casino.doorgame_slogan",
                        String.valueOf(com.evtano.economy.DoorGameManager.MAX_LEVEL)).getString(),
                freeDoorRunLine(), SlotSymbols.BELL));
        // The last entry of STAKES is taken as the top stake; the race slogan's figure is that
        // stake times the best horse odds, rounded.
        long topStake = com.evtano.economy.RaceManager.STAKES[
                com.evtano.economy.RaceManager.STAKES.length - 1];
        double bestOdds = 0;
        // Starts at 0, so with no odds the slogan shows a top win of 0.
        for (double odds : com.evtano.race.RaceHorse.odds()) bestOdds = Math.max(bestOdds, odds);
        tiles.add(Tile.game("open_race", Component.m_237115_("gui.evtano.race.title").getString(),
                Component.m_237110_("gui.evtano.casino.race_slogan_b",
                        String.format(java.util.Locale.ROOT, "%,d", Math.round(topStake * bestOdds))).getString(),
                "", SlotSymbols.CLOVER));
        // Black Jack - its numbers straight in the slogan.
        tiles.add(Tile.game("open_blackjack", Component.m_237115_("gui.evtano.blackjack.title").getString(),
                Component.m_237110_("gui.evtano.casino.blackjack_slogan",
                        com.evtano.blackjack.BlackjackTable.BLACKJACK_PAYS_NUM,
                        com.evtano.blackjack.BlackjackTable.BLACKJACK_PAYS_DEN,
                        com.evtano.blackjack.BlackjackTable.SEATS).getString(),
                Component.m_237115_("gui.evtano.casino.blackjack_tagline").getString(), SlotSymbols.SEVEN));
        return tiles;
    }

    // ----- Black Jack preview animation: two cards fly in, four chips roll in, everything fades -----

    /** Die Chips der Reihe, von links nach rechts. */
    private static final int[] BJ_CHIPS = {1, 3, 5, 7};
    /** Wann jeder Chip anfliegt: nacheinander, von links. */
    private static final float BJ_CHIP_START = 0.55f;
    private static final float BJ_CHIP_ABSTAND = 0.19f;
    /** Flugdauer eines Chips. */
    private static final float BJ_CHIP_LAUF = 0.95f;

    /** Smoothstep-Fortschritt 0..1 fuer Karten- und Chipflug: erst langsam, dann schnell, am Ende sanft. */
    private static float bjWeg(float t) {
        float u = Math.max(0f, Math.min(1f, t));
        // Smoothstep: u = 0.5 gives 0.5, u = 0.25 gives 0.156, and the result is clamped to 0..1
        // for any input.
        return u * u * (3f - 2f * u);
    }

    private void renderBlackjackPreview(GuiGraphics graphics, float x, float y, float w, float h, float s, float alpha) {
        // Ansicht von oben auf einen Black-Jack-Tisch: dunkler Filz mit feiner Kante.
        UiRender.roundedRectGradient(graphics, x, y, w, h, 3f * s, Theme.withAlpha(0xFF0E2140, 0.92f * alpha), Theme.withAlpha(0xFF050C1C, 0.96f * alpha));
        UiRender.roundedRectOutline(graphics, x, y, w, h, 3f * s, 1f, Theme.withAlpha(0xFF6E4C1E, 0.85f * alpha));

        // The whole animation is derived from time modulo the 3.1 s cycle, so nothing accumulates
        // between frames.
        float t = previewTime % BJ_ZYKLUS; // einmal je Zyklus eine Intro-Sequenz, keine Anhaeufung
        // Ausblenden: die ganze Vorschau verschwindet, kurz bevor das Intro neu ansetzt.
        float bleibt = t < BJ_AUS ? 1f : Math.max(0f, 1f - (t - BJ_AUS) / BJ_AUS_DAUER);
        float a = alpha * bleibt;
        if (a <= 0.01f) return;

        float cardH = h * 0.62f;
        float cardW = CardArt.widthAt(cardH);
        float cx = x + w * 0.5f;                // Tischmitte
        float cy = y + h * 0.46f;
        // Ass und Bube fliegen nacheinander von rechts oben auf den Tisch.
        int ace = new com.evtano.poker.Card(14, 0).id();
        int jack = new com.evtano.poker.Card(11, 1).id();
        float vonX = x + w * 1.1f, vonY = y + h * 0.16f;
        float[] start = {BJ_KARTE_EINS, BJ_KARTE_ZWEI};
        float[] zielX = {cx - cardW * 0.78f, cx - cardW * 0.1f};
        float[] neigung = {-6f, 4f};
        int[] karten = {ace, jack};
        for (int i = 0; i < 2; i++) {
            // The first card flies from 0.25 s to 0.8 s, the second from 0.62 s to 1.17 s.
            float f = (t - start[i]) / BJ_FLUG;
            if (f <= 0f) continue;              // Karte noch nicht unterwegs
            float p = bjWeg(f);
            float px = vonX + (zielX[i] - vonX) * p, py = vonY + (cy - cardH / 2f - vonY) * p;
            // Schraeg anfliegen, gerade auf den Tisch.
            float dreh = neigung[i] * (1f - p) * 3f;
            graphics.m_280168_().m_85836_();
            graphics.m_280168_().m_252880_(px + cardW / 2f, py + cardH / 2f, 0f);
            graphics.m_280168_().m_252781_(Axis.f_252403_.m_252977_(dreh));
            graphics.m_280168_().m_252880_(-cardW / 2f, -cardH / 2f, 0f);
            CardArt.drawRaised(graphics, karten[i], 0f, 0f, cardH, a, CardArt.Back.NORMAL);
            graphics.m_280168_().m_85849_();
        }

        // Die Chips: rollen nacheinander von links ein und bleiben in einer Reihe
        // liegen; gezeichnet wird ein Chip erst, sobald er unterwegs ist.
        float chipGr = h * 0.20f;
        float chipY = y + h * 0.865f;            // die Reihe unter den Karten
        float vonChipX = x - chipGr * 3f;
        for (int i = 0; i < BJ_CHIPS.length; i++) {
            // Chips launch at 0.55, 0.74, 0.93 and 1.12 s and each takes 0.95 s, so the last
            // settles by 2.07 s, before the fade at 2.55 s.
            float f = (t - (BJ_CHIP_START + i * BJ_CHIP_ABSTAND)) / BJ_CHIP_LAUF;
            if (f <= 0f) continue;               // noch nicht abgeworfen
            float p = bjWeg(f);
            float chipZiel = x + w * (0.18f + i * 0.215f);
            float px = vonChipX + (chipZiel - vonChipX) * p;
            // Der Chip rollt: die Drehung passt zum zurueckgelegten Weg.
            float grad = (float) Math.toDegrees((px - vonChipX) / Math.max(0.001f, chipGr / 2f));
            graphics.m_280168_().m_85836_();
            graphics.m_280168_().m_252880_(px, chipY, 0f);
            graphics.m_280168_().m_252781_(Axis.f_252403_.m_252977_(grad));
            BlackjackChips.draw(graphics, BJ_CHIPS[i], 0f, 0f, chipGr, a);
            graphics.m_280168_().m_85849_();
        }
    }

    /** TRADE page: night slots, discount slots and the Prisma pass. */
    private List<Tile> tradeTiles() {
        List<Tile> tiles = new ArrayList<>();
        tiles.add(slotTile("night", SlotSymbols.DIAMOND,
                com.evtano.client.ClientShopState.nightSlots(), com.evtano.client.ClientShopState.nightSlotMax(),
                ".prismashop.night_slots", ".prismashop.buy_night_slot", com.evtano.economy.PrismaManager.NIGHT_SLOT_PRICE));
        tiles.add(slotTile("discount", SlotSymbols.BAR,
                com.evtano.client.ClientShopState.discountSlots(), com.evtano.client.ClientShopState.discountSlotMax(),
                ".prismashop.discount_slots", ".prismashop.buy_discount_slots", com.evtano.economy.PrismaManager.DISCOUNT_SLOTS_PRICE));
        boolean owned = com.evtano.client.ClientShopState.prismaAlwaysOpen();
        tiles.add(owned
                ? Tile.completed("permanent", Component.m_237115_("gui.evtano.prismashop.pass_owned").getString(),
                        Component.m_237115_("gui.evtano.casino.unlocked").getString(), SlotSymbols.SEVEN)
                : new Tile("permanent", Component.m_237115_("gui.evtano.prismashop.pass").getString(),
                        Component.m_237110_("gui.evtano.prismashop.buy_pass",
                                String.format(java.util.Locale.ROOT, "%,d", com.evtano.economy.PrismaManager.PERMANENT_ACCESS_PRICE)).getString(),
                        SlotSymbols.SEVEN, true));
        return tiles;
    }

    /** A slot-expander tile: "title n/max", the price line, or a dimmed "unlocked". */
    private Tile slotTile(String action, SlotSymbols icon, int have, int max, String nameKey, String buyKey, long price) {
        String name = Component.m_237110_("gui.evtano" + nameKey, have, max).getString();
        // Once the player holds the maximum the tile turns into a finished, dimmed tile with no
        // purchase action.
        if (have >= max) {
            return Tile.completed(action, name, Component.m_237115_("gui.evtano.casino.unlocked").getString(), icon);
        }
        return new Tile(action, name, Component.m_237110_("gui.evtano" + buyKey,
                String.format(java.util.Locale.ROOT, "%,d", price)).getString(), icon, true);
    }

    /** Separates letters with spaces, the look the gold header lines use. */
    private static String spaced(String text) {
        // The result holds 2n - 1 characters for n input characters; an empty string stays empty.
        StringBuilder out = new StringBuilder(text.length() * 2);
        for (int i = 0; i < text.length(); i++) {
            if (i > 0) {
                out.append(' ');
            }
            out.append(text.charAt(i));
        }
        return out.toString();
    }

    // ================= Helpers =================

    /** Draws one tilted, sparkling diamond charm. */
    private void drawDiamond(GuiGraphics graphics, ResourceLocation texture, int srcW, int srcH, float x, float y, float w, float tilt, float time, float alpha) {
        // The height follows the texture's aspect: a 34-wide charm from a 300 x 324 texture is
        // 36.72 tall.
        float h = w * srcH / srcW;
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(x + w / 2f, y + h / 2f, 0f);
        graphics.m_280168_().m_252781_(Axis.f_252403_.m_252977_(tilt));
        // The texture is drawn at source pixel size and scaled down here, centred on the charm via
        // the earlier translate.
        graphics.m_280168_().m_85841_(w / srcW, h / srcH, 1f);
        com.mojang.blaze3d.systems.RenderSystem.enableBlend();
        com.mojang.blaze3d.systems.RenderSystem.defaultBlendFunc();
        // The shader colour carries the fade alpha into the textured draw and must be set back to
        // opaque white afterwards, or every later draw would inherit it.
        com.mojang.blaze3d.systems.RenderSystem.setShaderColor(1f, 1f, 1f, alpha);
        graphics.m_280163_(texture, -srcW / 2, -srcH / 2, 0f, 0f, srcW, srcH, srcW, srcH);
        // Flush the textured draw before the shader colour is reset below.
        graphics.m_280262_();
        com.mojang.blaze3d.systems.RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        graphics.m_280168_().m_85849_();
        // The charm sparkles a touch, too.
        UiRender.sparkle(graphics, x + w * 0.7f, y + h * 0.25f, 3f + 1.5f * (float) Math.sin(time * 2.3), time, Theme.withAlpha(0xFFFFFFFF, 0.8f * alpha));
    }

    private static String formatTicks(long ticks) {
        // A negative tick count shows as "-".
        if (ticks < 0) return "-";
        // Twenty ticks per second: 2500 ticks are 125 s, shown as "2m 5s"; under a minute only
        // seconds show.
        long seconds = ticks / 20;
        long minutes = seconds / 60;
        return minutes > 0 ? minutes + "m " + (seconds % 60) + "s" : seconds + "s";
    }

    // ================= Input =================

    public boolean mouseClicked(double mouseX, double mouseY) {
        for (Hitbox box : hitboxes) {
            if (!box.contains(mouseX, mouseY)) continue;
            Minecraft minecraft = Minecraft.m_91087_();
            // Every press plays the UI click.
            minecraft.m_91106_().m_120367_(net.minecraft.client.resources.sounds.SimpleSoundInstance.m_119752_(
                    net.minecraft.sounds.SoundEvents.f_12490_.m_203334_(), 1.0F));
            String action = box.action();
            if (action.startsWith("view:")) {
                // The text after "view:" must match a View constant exactly; valueOf throws on any
                // other suffix, so every hitbox action starting with "view:" has to name MAIN,
                // GAMES or TRADE.
                view = View.valueOf(action.substring(5));
                resetMusicOnViewChange();
                return true;
            }
            switch (action) {
                case "open_wheel" ->
                        minecraft.m_91152_(new LuckyWheelScreen(minecraft.f_91080_));
                case "open_race" ->
                        minecraft.m_91152_(new HorseRaceScreen(minecraft.f_91080_));
                case "open_poker" ->
                        // Table selection first.
                        minecraft.m_91152_(new com.evtano.client.gui.PokerTableChoiceScreen(minecraft.f_91080_));
                case "open_doorgame" ->
                        minecraft.m_91152_(new DoorGameScreen(minecraft.f_91080_));
                case "open_blackjack" ->
                        minecraft.m_91152_(new BlackjackScreen(minecraft.f_91080_));
                case "night" -> send(ServerboundPrismaActionPacket.Action.BUY_NIGHT_SLOT);
                case "discount" -> send(ServerboundPrismaActionPacket.Action.BUY_DISCOUNT_SLOTS);
                case "permanent" -> send(ServerboundPrismaActionPacket.Action.BUY_PERMANENT_ACCESS);
                // Every enabled tile's action must appear in this switch or in the "view:" branch
                // above; a new tile with an unlisted action throws here on the first click instead
                // of doing nothing.
                default -> throw new IllegalStateException("Unknown casino action: " + action);
            }
            return true;
        }
        return false;
    }

    /**
     * The casino has no slider; these stubs let the screen route input like
     * every other panel.
     */
    public boolean mouseDragged(double mouseX) {
        return false;
    }

    public boolean mouseReleased() {
        return false;
    }

    private void send(ServerboundPrismaActionPacket.Action verb) {
        // Each purchase asks the server for exactly one unit; the server decides whether it
        // succeeds.
        ShopNetwork.CHANNEL.sendToServer(new ServerboundPrismaActionPacket(verb, 1));
    }

    /**
     * Server answers with the result: a failure shows its message, a win the
     * prize's name, both on the action bar.
     */
    public void onSpinResult(ClientboundSpinResultPacket packet) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Without a local player there is nowhere to show the message, so the result is dropped.
        if (minecraft.f_91074_ == null) return;
        if (!packet.result().ok()) {
            minecraft.f_91074_.m_5661_(packet.result().message(), true);
            return;
        }
        minecraft.f_91074_.m_5661_(Component.m_237110_("gui.evtano.prismashop.won",
                ClientShopState.stackFor(packet.prize()).m_41786_()), true);
    }
}

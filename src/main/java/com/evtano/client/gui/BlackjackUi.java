package com.evtano.client.gui;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;

/**
 * Flat-2D controls of the blackjack table overlay: the free seat, chip buttons, the
 * timer bar, info pills, total badges, the round arrow button, the ready button and the
 * result/announcement badges. Everything is drawn with {@link UiRender}'s rounded
 * primitives and {@link PrismaFrame} text.
 */
public final class BlackjackUi {

    // ---- Palette (ARGB packed ints). ----

    /** Navy fill pair and its lit variant. */
    public static final int NAVY = 0xFF0B1D3A;
    public static final int NAVY_DEEP = 0xFF050C1C;
    public static final int NAVY_LIT = 0xFF15305C;
    /** Green fill pair and its edge — for "free seat"/confirm. */
    public static final int FOREST = 0xFF0C2C18;
    public static final int FOREST_DEEP = 0xFF04140A;
    public static final int FOREST_EDGE = 0xFF3FA45C;
    /** Red fill pair and its edge — for danger/losses. */
    public static final int CLARET = 0xFF2C0C0C;
    public static final int CLARET_DEEP = 0xFF150404;
    public static final int CLARET_EDGE = 0xFFA8402F;
    /** Gold — base, bright and dark shades. */
    public static final int GOLD = 0xFFC9A227;
    public static final int GOLD_BRIGHT = 0xFFF3DC8A;
    public static final int GOLD_DARK = 0xFF6E5410;

    private BlackjackUi() {
    }

    // =========================================================================
    //  "Free Seat" — rounded soft-rect with a person+ glyph
    // =========================================================================

    /**
     * A green rounded-rect seat at the surface-local {@code (cx, cy)} (center) with width
     * {@code w} (height = 0.52·w), a person-with-plus glyph, and an optional caption
     * below. Subtle breathing pulse while not hovered; brighter glyph and thicker outline
     * on hover. {@code alpha} fades it out.
     *
     * @return whether {@code (mouseX, mouseY)} falls inside the seat rect
     */
    public static boolean freeSeat(final GuiGraphics graphics, final String caption, final float cx,
                                   final float cy, final float w, final int mouseX, final int mouseY,
                                   final float time, final float alpha) {
        final float h = w * 0.52f;
        final float x = cx - w / 2f;
        final float y = cy - h / 2f;
        // The hit test runs before the fade check, so a fully faded seat still reports hover; the
        // bounds are half-open on the right and bottom edges.
        final boolean hover = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
        // Below this alpha nothing is drawn, which skips the glyph and the text-measuring loop
        // entirely.
        if (alpha <= 0.01f) {
            return hover;
        }
        // Idle pulse ranges over 0.64..1.0, since sin spans -1..1 around the 0.82 base; on hover
        // it is pinned at full brightness.
        final float pulse = hover ? 1f : 0.82f + 0.18f * (float) Math.sin(time * 2.2);

        // Shadow is drawn first and offset down by a tenth of the height so the body covers its
        // top.
        UiRender.roundedRect(graphics, x, y + h * 0.1f, w, h, h / 2f, Theme.withAlpha(0xFF000000, 0.45f * alpha));
        UiRender.roundedRectGradient(graphics, x, y, w, h, h / 2f,
                Theme.withAlpha(FOREST, 0.95f * alpha * pulse),
                Theme.withAlpha(FOREST_DEEP, 0.95f * alpha * pulse));
        UiRender.roundedRectOutline(graphics, x, y, w, h, h / 2f, hover ? 2f : 1.4f,
                Theme.withAlpha(FOREST_EDGE, alpha * pulse));
        personPlus(graphics, cx, cy - h * 0.02f, h * 0.46f,
                Theme.withAlpha(hover ? 0xFF9BF0B4 : 0xFF6FD68F, alpha * pulse));

        if (caption != null && !caption.isEmpty()) {
            // Caption scale starts at h/22 with a floor of 0.42; for example w = 100 gives h = 52
            // and a start scale of about 2.36.
            float ts = Math.max(0.42f, h / 22f);
            // Shrinks in 0.03 steps until the caption fits 92% of the seat width, but never below
            // 0.30, so a very long caption can still overflow.
            while (ts > 0.30f && PrismaFrame.width(caption, ts) > w * 0.92f) {
                ts -= 0.03f;
            }
            PrismaFrame.centered(graphics, caption, cx, y + h + h * 0.16f, ts,
                    Theme.withAlpha(FOREST_EDGE, 0.95f * alpha * pulse));
        }
        return hover;
    }

    /** A head-and-shoulders silhouette (rounded rects) with a "+" at its right. Centered on
     * {@code (cx, cy)}; {@code size} is the glyph's total height. */
    private static void personPlus(final GuiGraphics graphics, final float cx, final float cy,
                                   final float size, final int color) {
        final float head = size * 0.28f;
        // Head and shoulders are shifted left by a tenth of the size to leave room for the plus on
        // the right.
        UiRender.roundedRect(graphics, cx - head - size * 0.1f, cy - size * 0.46f, head * 2f, head * 2f, head, color);
        // shoulders
        final float bw = size * 0.86f;
        final float bh = size * 0.4f;
        UiRender.roundedRect(graphics, cx - bw / 2f - size * 0.1f, cy + size * 0.04f, bw, bh, bh * 0.55f, color);
        // small "+" at upper right
        final float px = cx + size * 0.40f;
        final float py = cy - size * 0.22f;
        // Stroke thickness has a 1-pixel floor so the plus stays visible at tiny sizes.
        final float t = Math.max(1f, size * 0.10f);
        final float r = size * 0.24f;
        UiRender.roundedRect(graphics, px - r, py - t / 2f, r * 2f, t, t / 2f, color);
        UiRender.roundedRect(graphics, px - t / 2f, py - r, t, r * 2f, t / 2f, color);
    }

    // =========================================================================
    //  Chips — the art is drawn by {@link BlackjackChips}; the button adds the
    //  selection halo and the hover lift.
    // =========================================================================

    /**
     * One chip button at surface-local {@code (cx, cy)} (center) with slot {@code size},
     * with a gold halo when {@code chosen} and an upward lift when hovered and affordable.
     * An unaffordable denomination shows at low alpha. Returns whether
     * {@code (mouseX, mouseY)} is over it; the caller wires clicks.
     */
    public static boolean chip(final GuiGraphics graphics, final int denomination, final float cx,
                               final float cy, final float size, final boolean chosen,
                               final boolean affordable, final int mouseX, final int mouseY,
                               final float alpha) {
        // Hover uses a square box of side size around the center, not a circle, so the chip's
        // corners also count.
        final boolean hover = Math.abs(mouseX - cx) < size / 2f && Math.abs(mouseY - cy) < size / 2f;
        // Only an affordable chip lifts; the lift shifts the halo and the art together so they
        // stay aligned.
        final float lift = hover && affordable ? size * 0.10f : 0f;
        if (chosen) {
            // gold halo ring glows beneath the selected chip
            UiRender.roundedRect(graphics, cx - size * 0.66f, cy - lift - size * 0.66f,
                    size * 1.32f, size * 1.32f, size * 0.66f, Theme.withAlpha(GOLD_DARK, 0.55f * alpha));
            UiRender.roundedRectOutline(graphics, cx - size * 0.62f, cy - lift - size * 0.62f,
                    size * 1.24f, size * 1.24f, size * 0.62f, Math.max(1.5f, size * 0.055f),
                    Theme.withAlpha(GOLD_BRIGHT, alpha));
        }
        // Unaffordable chips are drawn at 32% of the given alpha but still report hover, so the
        // caller must check affordability before acting on a click.
        BlackjackChips.draw(graphics, denomination, cx, cy - lift, size, (affordable ? 1f : 0.32f) * alpha);
        return hover;
    }

    // =========================================================================
    //  Timer bar — slim fill track with a round seconds badge
    // =========================================================================

    /**
     * The betting timer: a slim rounded track of width {@code w} height {@code h} centered
     * at {@code (cx, cy)}, a fill that shrinks symmetrically towards the center with
     * {@code progress} (0..1), and a round badge in the middle showing the whole seconds
     * {@code secondsLeft}. The fill and badge rim turn red when {@code progress} < 0.25.
     */
    public static void timerBar(final GuiGraphics graphics, final float cx, final float cy,
                                final float w, final float h, final float s, final float progress,
                                final int secondsLeft, final float alpha) {
        // Progress is clamped so an out-of-range value neither inverts the fill nor overflows the
        // rail.
        final float p = Math.max(0f, Math.min(1f, progress));
        final boolean urgent = p < 0.25f;
        final int fill = urgent ? CLARET_EDGE : FOREST_EDGE;
        final float x = cx - w / 2f;
        final float y = cy - h / 2f;

        // rail
        UiRender.roundedRect(graphics, x, y, w, h, h / 2f, Theme.withAlpha(NAVY_DEEP, 0.85f * alpha));
        // fill, centered on the track
        final float half = w / 2f * p;
        // The fill spans 2·half around the center; at p = 0.5 and w = 200 it covers 100 px, from
        // cx-50 to cx+50.
        UiRender.roundedRect(graphics, cx - half, y, half * 2f, h, h / 2f, Theme.withAlpha(fill, 0.95f * alpha));

        // round badge at the center of the track
        final float r = Math.max(h * 1.4f, 15f * s);
        final float bx = cx - r;
        final float by = cy - r;
        UiRender.roundedRect(graphics, bx, by, r * 2f, r * 2f, r, Theme.withAlpha(NAVY_DEEP, 0.97f * alpha));
        UiRender.roundedRectOutline(graphics, bx, by, r * 2f, r * 2f, r, Math.max(1.2f, r * 0.16f),
                Theme.withAlpha(fill, alpha));

        // The text y offset of 4.5·ts centers glyphs that are about 9 units tall at scale 1.
        final float ts = Math.max(0.5f, 1.15f * s);
        // Negative seconds are shown as 0.
        final String txt = String.valueOf(Math.max(0, secondsLeft));
        PrismaFrame.centered(graphics, txt, cx, cy - 4.5f * ts, ts, Theme.withAlpha(GOLD_BRIGHT, alpha));
    }

    // =========================================================================
    //  Info pill — a small rounded badge with a caption and a value
    // =========================================================================

    /** Tones a pill/badge can be painted in. */
    public enum Tone {
        /** Navy ground, cream value, gold caption. */
        NAVY_TONE(NAVY, NAVY_DEEP, GOLD, 0xFFE9DCC0),
        /** Forest ground. */
        GREEN_TONE(FOREST, FOREST_DEEP, FOREST_EDGE, 0xFFBFF0C8),
        /** Claret ground. */
        RED_TONE(CLARET, CLARET_DEEP, CLARET_EDGE, 0xFFF0C3BB),
        /** Dark brown ground with a bright gold edge. */
        GOLD_TONE(0xFF2A1D04, 0xFF120A01, GOLD_BRIGHT, 0xFFFFE9A8);

        final int fill;
        final int deep;
        final int edge;
        final int text;

        Tone(final int fill, final int deep, final int edge, final int text) {
            this.fill = fill;
            this.deep = deep;
            this.edge = edge;
            this.text = text;
        }
    }

    /**
     * A rounded info strip with its left edge at {@code x} and vertically centered on
     * {@code cy}: a small uppercase {@code caption} in the tone's edge hue and a larger
     * {@code value} below it in the tone's text hue.
     *
     * @return the pill width so a caller can stack or align a follow-up badge
     */
    public static float infoPill(final GuiGraphics graphics, final String caption, final String value, final float x,
                                 final float cy, final float h, final Tone tone, final float alpha) {
        final float capScale = Math.max(0.36f, h / 34f);
        final float valScale = Math.max(0.48f, h / 22f);
        final float w = Math.max(PrismaFrame.width(caption, capScale), PrismaFrame.width(value, valScale))
                + h * 0.95f;
        final float y = cy - h / 2f;
        final float r = h * 0.34f;

        // The shadow is offset right and down by small fractions of h and drawn before the body so
        // only its edge shows.
        UiRender.roundedRect(graphics, x + h * 0.05f, y + h * 0.09f, w, h, r, Theme.withAlpha(0xFF000000, 0.45f * alpha));
        UiRender.roundedRectGradient(graphics, x, y, w, h, r,
                Theme.withAlpha(tone.fill, 0.96f * alpha), Theme.withAlpha(tone.deep, 0.97f * alpha));
        UiRender.roundedRectOutline(graphics, x, y, w, h, r, Math.max(1f, h * 0.045f),
                Theme.withAlpha(tone.edge, alpha));

        PrismaFrame.centered(graphics, caption.toUpperCase(Locale.ROOT), x + w / 2f, y + h * 0.20f,
                capScale, Theme.withAlpha(tone.edge, 0.90f * alpha));
        PrismaFrame.centered(graphics, value, x + w / 2f, y + h * 0.52f,
                valScale, Theme.withAlpha(tone.text, alpha));
        return w;
    }

    // =========================================================================
    //  Total badge — a hand's rounded running total in a pool
    // =========================================================================

    /**
     * A rounded score badge at surface-local {@code (cx, cy)} (center) showing the hand
     * total {@code text}: a navy body with a rim in the given {@link Tone} (gold for
     * {@link Tone#NAVY_TONE}), a thin inner gold rule and the number on top.
     */
    public static void totalBadge(final GuiGraphics graphics, final String text, final float cx, final float cy,
                                  final float s, final Tone tone, final float alpha) {
        // Null or empty text, or near-zero alpha, draws nothing; as a result the flush at the end
        // is also skipped.
        if (text == null || text.isEmpty() || alpha <= 0.01f) {
            return;
        }
        final float ts = Math.max(0.48f, s / 12f);
        // Minimum width is 1.30·s so a single digit still gives a near-square badge.
        final float w = Math.max(s * 1.30f, PrismaFrame.width(text, ts) + s * 0.85f);
        final float h = s * 1.45f;
        final float x = cx - w / 2f;
        final float y = cy - h / 2f;
        final float r = h * 0.26f;

        // soft shadow
        UiRender.roundedRect(graphics, x + s * 0.07f, y + s * 0.10f, w, h, r, Theme.withAlpha(0xFF000000, 0.55f * alpha));
        // body — always navy, the rim carries the tone
        UiRender.roundedRectGradient(graphics, x, y, w, h, r,
                Theme.withAlpha(NAVY, 0.98f * alpha),
                Theme.withAlpha(NAVY_DEEP, 0.98f * alpha));
        // The navy tone would blend into the navy body, so it gets a gold rim instead of its own
        // edge colour.
        UiRender.roundedRectOutline(graphics, x, y, w, h, r, Math.max(1.5f, s * 0.075f),
                Theme.withAlpha(tone == Tone.NAVY_TONE ? GOLD : tone.edge, alpha));
        // thin inner gold rule
        UiRender.roundedRectOutline(graphics, x + s * 0.075f, y + s * 0.075f, w - s * 0.15f,
                h - s * 0.15f, r * 0.80f, Math.max(1f, s * 0.028f), Theme.withAlpha(GOLD_BRIGHT, 0.42f * alpha));
        // number
        PrismaFrame.centered(graphics, text, cx, cy - 4.5f * ts, ts,
                Theme.withAlpha(tone == Tone.NAVY_TONE ? GOLD_BRIGHT : tone.text, alpha));
        // Flushes the batched fills and text before the caller draws anything further.
        graphics.m_280262_();
    }

    /**
     * A circular button at surface-local {@code (cx, cy)} (center) with radius {@code r}:
     * a navy disc with a gold rim (claret when {@code clockwise}) carrying a dotted arc
     * arrow, plus the caption below. A halo in the rim colour shows on hover.
     *
     * @return whether {@code (mouseX, mouseY)} falls inside the button's hit box
     */
    public static boolean roundButton(final GuiGraphics graphics, final String caption, final float cx, final float cy,
                                      final float r, final boolean clockwise, final boolean enabled, final int mouseX,
                                      final int mouseY, final float alpha) {
        // The hit box is a square reaching 1.25·r from the center, a little larger than the disc;
        // a disabled button never reports hover.
        final boolean hover = enabled && Math.abs(mouseX - cx) < r * 1.25f && Math.abs(mouseY - cy) < r * 1.25f;
        final float fade = alpha * (enabled ? 1f : 0.35f);
        // Clockwise selects the claret ring and a start angle shifted by half a turn; the hover
        // halo uses alpha rather than fade and only shows when enabled.
        final int ring = clockwise ? CLARET_EDGE : GOLD;
        if (hover) {
            UiRender.roundedRect(graphics, cx - r * 1.28f, cy - r * 1.28f, r * 2.56f, r * 2.56f, r * 1.28f,
                    Theme.withAlpha(ring, 0.26f * alpha));
        }
        // navy disc with the ring-coloured outline
        UiRender.roundedRectGradient(graphics, cx - r, cy - r, r * 2f, r * 2f, r,
                Theme.withAlpha(NAVY, 0.96f * fade), Theme.withAlpha(NAVY_DEEP, 0.97f * fade));
        UiRender.roundedRectOutline(graphics, cx - r, cy - r, r * 2f, r * 2f, r, Math.max(1.2f, r * 0.10f),
                Theme.withAlpha(ring, fade));
        // the arc arrow — 14 of 18 dots around the circle, then a square head at the end
        final float ar = r * 0.52f;
        final float t = Math.max(1f, r * 0.13f);
        final int arrow = Theme.withAlpha(hover ? GOLD_BRIGHT : 0xFFCFC6AE, fade);
        for (int i = 0; i < 14; i++) {
            // Each dot is 20 degrees apart (2π/18); 14 dots cover 260 degrees, leaving a gap in
            // which the head marks the end.
            final double ang = Math.PI * 2 * (i / 18.0) + (clockwise ? 0.6 : Math.PI + 0.6);
            final float px = cx + (float) Math.cos(ang) * ar;
            final float py = cy + (float) Math.sin(ang) * ar;
            UiRender.roundedRect(graphics, px - t / 2f, py - t / 2f, t, t, t / 2f, arrow);
        }
        // The head sits at the 15th slot, directly after the last dot on the same circle.
        final double headAng = Math.PI * 2 * (14 / 18.0) + (clockwise ? 0.6 : Math.PI + 0.6);
        final float hx = cx + (float) Math.cos(headAng) * ar;
        final float hy = cy + (float) Math.sin(headAng) * ar;
        // The head is a 2.2·t square offset by only t, so it sits slightly off-center to the lower
        // right of its point.
        UiRender.roundedRect(graphics, hx - t, hy - t, t * 2.2f, t * 2.2f, t * 0.5f, arrow);

        if (caption != null && !caption.isEmpty()) {
            final float ts = Math.max(0.45f, r / 9f);
            PrismaFrame.centered(graphics, caption.toUpperCase(Locale.ROOT), cx, cy + r * 1.30f, ts,
                    Theme.withAlpha(hover ? GOLD_BRIGHT : GOLD, fade));
        }
        return hover;
    }

    // =========================================================================
    //  Who's-ready button — wide button with a check glyph
    // =========================================================================

    /**
     * The wide "who's ready?" button centered at surface-local {@code (cx, cy)} with size
     * {@code w x h}: a rounded green pill with a hanging shadow, a slow gold glow pulse
     * when {@code already} ready, a check glyph at the left, and a caption shrunk to fit
     * right of the glyph. While already ready and {@code readyCount > 0}, {@code caption2}
     * is shown with {@code %s} replaced by the count.
     *
     * @return whether {@code (mouseX, mouseY)} falls inside the button
     */
    public static boolean readyButton(final GuiGraphics graphics, final String caption, final String caption2,
                                      final float cx, final float cy, final float w, final float h,
                                      final boolean already, final int readyCount, final boolean enabled,
                                      final int mouseX, final int mouseY, final float time, final float alpha) {
        final float x = cx - w / 2f;
        final float y = cy - h / 2f;
        // An already-ready or disabled button never reports hover, so clicks can't toggle it
        // again.
        final boolean hover = enabled && !already && mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
        final float fade = alpha * (enabled ? 1f : 0.4f);
        final float r = h * 0.32f;

        // outer glow — gold when already ready, green on hover
        final int glow = already ? GOLD_BRIGHT : FOREST_EDGE;
        if (hover || already) {
            // The ready glow pulses between 0.06 and 0.34 alpha; the hover glow stays fixed at
            // 0.28.
            final float pulse = already ? 0.20f + 0.14f * (float) Math.sin(time * 3.0) : 0.28f;
            UiRender.roundedRect(graphics, x - h * 0.12f, y - h * 0.12f, w + h * 0.24f, h + h * 0.24f,
                    r + h * 0.12f, Theme.withAlpha(glow, pulse * alpha));
        }
        // hanging shadow
        UiRender.roundedRect(graphics, x + h * 0.05f, y + h * 0.09f, w, h, r, Theme.withAlpha(0xFF000000, 0.50f * fade));
        // body — forest, darker once already ready, lifting on hover
        final int fillTop = already ? FOREST_DEEP : FOREST;
        UiRender.roundedRectGradient(graphics, x, y, w, h, r,
                Theme.withAlpha(fillTop, (hover ? 1.0f : 0.95f) * fade),
                Theme.withAlpha(FOREST_DEEP, 0.97f * fade));
        UiRender.roundedRectOutline(graphics, x, y, w, h, r, hover ? h * 0.075f : h * 0.05f,
                Theme.withAlpha(glow, fade));

        // check glyph, left of the caption
        final float gx = x + h * 0.62f;
        final float gy = cy;
        final float gs = h * 0.22f;
        final float t = Math.max(1.2f, h * 0.09f);
        final int glyphC = Theme.withAlpha(already ? GOLD_BRIGHT : 0xFFBFF0C8, fade);
        // The short stroke of the check: 4 dots stepping down and to the right.
        for (int i = 0; i < 4; i++) {
            UiRender.roundedRect(graphics, gx - gs * 0.9f + i * gs * 0.22f, gy - gs * 0.05f + i * gs * 0.22f,
                    t, t, t / 2f, glyphC);
        }
        // The long stroke: 6 dots rising to the right from near the bottom of the short stroke.
        for (int i = 0; i < 6; i++) {
            UiRender.roundedRect(graphics, gx - gs * 0.24f + i * gs * 0.26f, gy + gs * 0.62f - i * gs * 0.26f,
                    t, t, t / 2f, glyphC);
        }
        // caption — the waiting count replaces %s once already ready
        final String text = already && readyCount > 0
                ? caption2.replace("%s", String.valueOf(readyCount)) : caption;
        float ts = Math.max(0.5f, h / 20f);
        // Caption space excludes 1.1·h of the left end taken by the glyph; text is centered in
        // that remaining space.
        final float avail = w - h * 1.1f;
        while (ts > 0.34f && PrismaFrame.width(text, ts) > avail) {
            ts -= 0.04f;
        }
        PrismaFrame.centered(graphics, text, gx + h * 0.28f + avail / 2f, cy - 4.5f * ts, ts,
                Theme.withAlpha(already ? GOLD_BRIGHT : 0xFFE4FBEA, fade));
        return hover;
    }

    // =========================================================================
    //  Result badge — the round-settlement callout
    // =========================================================================

    /**
     * The round-settlement callout centered at surface-local {@code (cx, cy)}: an optional
     * small uppercase {@code caption} above the {@code amount} in a rounded pill painted in
     * the {@link Tone}, with a halo and a drop shadow. {@code age} (seconds since the result
     * started showing) drives a quick pop-in scale; {@code alpha} fades.
     */
    public static void resultBadge(final GuiGraphics graphics, final String caption, final String amount, final float cx,
                                   final float cy, final float s, final Tone tone, final float age, final float alpha) {
        if (amount == null || amount.isEmpty() || alpha <= 0.01f) {
            return;
        }
        // quick pop: scale from ~0.8 to 1 over the first 0.2 s
        final float grow = Math.min(1f, Math.max(0f, age / 0.2f));
        // For example, at age 0.1 s grow is 0.5, so pop = 0.8 + 0.2·0.75 = 0.95.
        final float pop = 0.8f + 0.2f * (1f - (float) Math.pow(1f - grow, 2));
        final float s2 = s * pop;
        // the amount text scale
        final float ts = Math.max(0.9f, s * 2.2f) * pop;
        // the small caption above it
        final float sub = Math.max(0.45f, s * 0.85f) * pop;
        final boolean hasCaption = caption != null && !caption.isEmpty();
        // Width uses the popped scales, so the badge grows along with its text.
        final float w = Math.max(PrismaFrame.width(amount, ts), hasCaption ? PrismaFrame.width(caption, sub) : 0f) + 34f * s2;
        final float h = (hasCaption ? 34f : 26f) * s2;
        final float x = cx - w / 2f;
        final float y = cy - h / 2f;
        final float r = 5f * s2;
        // Outline weight uses the unpopped s, so rim thickness stays constant during the pop.
        final float b = Math.max(1.2f, 1.6f * s); // outline weight

        // A soft translucent halo plate behind, a drop shadow, the body (gradient fill + dark
        // outline ring + bright inner outline + a gloss highlight), and the text on top.
        UiRender.roundedRect(graphics, x - 5f * s, y - 5f * s, w + 10f * s, h + 10f * s, r + 5f * s,
                Theme.withAlpha(tone.edge, 0.22f * alpha));
        UiRender.roundedRect(graphics, x + 2.5f * s, y + 4f * s, w, h, r, Theme.withAlpha(0xFF000000, 0.60f * alpha));
        UiRender.roundedRectGradient(graphics, x, y, w, h, r,
                Theme.withAlpha(tone.fill, 0.98f * alpha), Theme.withAlpha(tone.deep, 0.99f * alpha));
        UiRender.roundedRectOutline(graphics, x, y, w, h, r, b * 1.8f, Theme.withAlpha(0xFF000000, 0.55f * alpha));
        UiRender.roundedRectOutline(graphics, x + b, y + b, w - b * 2f, h - b * 2f, r * 0.8f, b, Theme.withAlpha(tone.edge, alpha));
        // gloss highlight along the top of the body
        UiRender.roundedRect(graphics, x + r, y + b * 1.6f, w - r * 2f, b * 0.8f, b * 0.4f, Theme.withAlpha(0xFFFFFFFF, 0.30f * alpha));
        if (hasCaption) {
            PrismaFrame.centered(graphics, caption.toUpperCase(Locale.ROOT), cx, y + 5f * s2, sub, Theme.withAlpha(tone.edge, 0.95f * alpha));
            PrismaFrame.centered(graphics, amount, cx, y + 14f * s2, ts, Theme.withAlpha(tone.text, alpha));
        } else {
            // Without a caption, the amount is centered vertically, treating the text as 9 units
            // tall at scale 1.
            PrismaFrame.centered(graphics, amount, cx, y + (h - ts * 9f) / 2f, ts, Theme.withAlpha(tone.text, alpha));
        }
    }

    /**
     * A compact rounded caption badge centered at surface-local {@code (cx, cy)}: the
     * uppercase headline {@code head} and an optional {@code amount} line beneath it in
     * bright gold, painted in the given {@link Tone}. Same idiom as {@link #resultBadge}.
     */
    public static void announcement(final GuiGraphics graphics, final String head, final String amount,
                                    final float cx, final float cy, final float s, final Tone tone,
                                    final float alpha) {
        // Nothing is drawn without a headline, even if an amount is given.
        if (head == null || head.isEmpty() || alpha <= 0.01f) {
            return;
        }
        final float hs = Math.max(0.8f, s * 1.7f);
        final float as = Math.max(0.7f, s * 1.4f);
        final boolean hasAmount = amount != null && !amount.isEmpty();
        final float w = Math.max(PrismaFrame.width(head, hs),
                hasAmount ? PrismaFrame.width(amount, as) : 0f) + 26f * s;
        final float h = (hasAmount ? 26f : 15f) * s;
        final float x = cx - w / 2f;
        final float y = cy - h / 2f;
        final float r = 4f * s;

        UiRender.roundedRect(graphics, x + 2f * s, y + 3f * s, w, h, r, Theme.withAlpha(0xFF000000, 0.55f * alpha));
        UiRender.roundedRectGradient(graphics, x, y, w, h, r,
                Theme.withAlpha(tone.fill, 0.95f * alpha), Theme.withAlpha(tone.deep, 0.97f * alpha));
        UiRender.roundedRectOutline(graphics, x, y, w, h, r, Math.max(1.2f, 1.4f * s), Theme.withAlpha(tone.edge, alpha));
        PrismaFrame.centered(graphics, head.toUpperCase(Locale.ROOT), cx,
                y + (hasAmount ? 5f * s : (h - hs * 9f) / 2f), hs, Theme.withAlpha(tone.text, alpha));
        if (hasAmount) {
            PrismaFrame.centered(graphics, amount, cx, y + 15f * s, as, Theme.withAlpha(GOLD_BRIGHT, alpha));
        }
    }
}

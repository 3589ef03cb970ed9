package com.evtano.client.gui;

import com.evtano.EvtaNo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/**
 * The casino chrome: the shared glowing panel frame, the chasing bulb marquee,
 * the pulsing button plates, and the shimmering titles.
 *
 * <p>All the moving light is computed from {@code time} (seconds), so a screen
 * animates simply by passing {@code screenOpenSeconds + partialTick}.
 */
public final class PrismaFrame {
    /**
     * Holds only static drawing helpers and the per-frame overlap state, so it is never
     * instantiated.
     */
    private PrismaFrame() {}

    private static Font font() {
        return Minecraft.m_91087_().f_91062_;
    }

    /** Clip subsequent drawing to a box (see {@link UiRender#scissor}). */
    private static void scissor(GuiGraphics graphics, float x, float y, float w, float h) {
        UiRender.scissor(graphics, x, y, w, h);
    }

    // --- Backplate ---------------------------------------------------------

    /**
     * The shared panel backplate: a dark fill, a glowing outer halo, a bright
     * edge, an inset hairline, a sheen, a rim light, twinkling sparkles,
     * and a low-amplitude chasing marquee.
     */
    public static void panel(GuiGraphics graphics, float x, float y, float w, float h, float time, float alpha) {
        // Drop shadow lifts the panel off the dimmed world.
        UiRender.shadow(graphics, x, y, w, h, 14f, 12f, Theme.withAlpha(0xFF000000, alpha * 0.65f));
        // Outer halo.
        UiRender.glow(graphics, x, y, w, h, 14f, 10f, 0xFFFFC42E, alpha * 0.75f);
        // Dark fill, graded top to bottom.
        UiRender.roundedRectGradient(graphics, x, y, w, h, 14f,
                Theme.withAlpha(Theme.PRISMA_PANEL_TOP, alpha), Theme.withAlpha(Theme.PRISMA_PANEL_BOTTOM, alpha));
        // Edge, an inset hairline, a rim light, an internal sheen.
        UiRender.roundedRectOutline(graphics, x, y, w, h, 14f, 1.6f, Theme.withAlpha(0xFFFF2E3C, alpha * 0.9f));
        UiRender.roundedRectOutline(graphics, x + 2f, y + 2f, w - 4f, h - 4f, 12f, 1f,
                Theme.withAlpha(0xFFFFF6DE, alpha * 0.35f));
        UiRender.topRim(graphics, x, y, w, h, 14f, Theme.withAlpha(0xFFFFF6DE, alpha * 0.5f));
        sheen(graphics, x, y, w, h, time, alpha * 0.35f);
        cornerSparkles(graphics, x, y, w, h, time, alpha);
        marquee(graphics, x + 4f, y + 4f, w - 8f, h - 8f, time, 2.2f, alpha * 0.5f);
    }

    /**
     * The vegas chaser: bulbs around the perimeter of a rectangle in one of a
     * few phased patterns (see {@link #bulbPattern}), fading out at the end of
     * each one (see {@link #bulbHandover}). {@code speed} scales the pattern rate;
     * {@code intensity} scales the whole effect.
     */
    public static void marquee(GuiGraphics graphics, float x, float y, float w, float h, float time, float speed, float intensity) {
        // Below this the whole ring would be invisible, so the perimeter walk is skipped outright.
        if (intensity <= 0.01f) {
            return;
        }
        float spacing = 13f;
        // At least two bulbs per edge, which also keeps the divisions below from dividing by zero.
        // A 100 wide edge gives round(100 / 13) = 8 bulbs.
        int alongTop = Math.max(2, Math.round(w / spacing));
        int alongSide = Math.max(2, Math.round(h / spacing));
        // Bulbs run clockwise from the top-left corner. Each edge places a bulb on its starting
        // corner and stops short of the next one, so every corner gets exactly one bulb.
        int total = alongTop * 2 + alongSide * 2;
        int pattern = bulbPattern(time);
        float handover = bulbHandover(time);

        for (int i = 0; i < total; i++) {
            float bx;
            float by;
            if (i < alongTop) {
                bx = x + w * i / alongTop;
                by = y;
            } else if (i < alongTop + alongSide) {
                bx = x + w;
                by = y + h * (i - alongTop) / alongSide;
            } else if (i < alongTop * 2 + alongSide) {
                bx = x + w - w * (i - alongTop - alongSide) / alongTop;
                by = y + h;
            } else {
                bx = x;
                by = y + h - h * (i - alongTop * 2 - alongSide) / alongSide;
            }

            // The index order matters: patterns 0 and 1 read i as a position around the ring,
            // starting at the top-left corner.
            float lit = bulbBrightness(pattern, i, total, alongTop, time, speed) * handover * intensity;
            // Near-dark bulbs are skipped rather than drawn as faint smudges.
            if (lit <= 0.04f) {
                continue;
            }
            // Alternating pale/deep bulbs.
            int colour = bulbColour(i);
            UiRender.glow(graphics, bx - 3f, by - 3f, 6f, 6f, 3f, 6f * lit, colour, 0.55f * lit);
            UiRender.glow(graphics, bx - 2f, by - 2f, 4f, 4f, 2f, 2.5f * lit, colour, 0.9f * lit);
            UiRender.roundedRect(graphics, bx - 2f, by - 2f, 4f, 4f, 2f, Theme.withAlpha(colour, 0.3f + 0.7f * lit));
            // The white core fades in only above 0.6, reaching 0.85 alpha at full brightness. At
            // lit 0.8 its alpha is 0.425.
            if (lit > 0.6f) {
                UiRender.roundedRect(graphics, bx - 0.9f, by - 0.9f, 1.8f, 1.8f, 0.9f,
                        Theme.withAlpha(0xFFFFFFFF, (lit - 0.6f) / 0.4f * 0.85f));
            }
        }
    }

    /**
     * Peak brightness of bulb {@code i} in a given pattern at {@code time}. Pure:
     * <ul>
     *   <li>0 — chase: a soft crest wrapping the perimeter, so a dim run follows the
     *       peak;</li>
     *   <li>1 — sweep: two waves spreading both ways from the centre of the top edge
     *       and meeting on the far side;</li>
     *   <li>2 — random scatter: sharp irregular twinkle via a per-bulb phase hash.</li>
     * </ul>
     */
    public static float bulbBrightness(int pattern, int i, int total, int alongTop, float time, float speed) {
        switch (pattern) {
            case 0 -> {
                // Chase: a soft crest wrapping the perimeter, the dark run behind it.
                float f = 0.5f + 0.5f * (float) Math.sin(time * speed - i * 0.55);
                // f runs from 0 to 1, and squaring it lengthens the dim stretch behind each crest.
                return f * f;
            }
            case 1 -> {
                // Sweep: brightness by distance around the perimeter from the centre
                // of the top edge, so two waves run outward and meet opposite it.
                float centre = alongTop / 2f;
                float arc = Math.abs(i - centre);
                // Distance is taken the shorter way around the ring, so both waves leave the top
                // centre together. With alongTop 8 and total 24, bulb 23 is 19 from the centre one
                // way but 5 the other way.
                arc = Math.min(arc, total - arc);
                float f = 0.5f + 0.5f * (float) Math.sin(time * speed * 1.3 - arc * 0.75);
                return f * f;
            }
            default -> {
                // Random scatter: each bulb hashed to its own fixed phase, for a
                // twinkle that never settles into a chase. Sharpened so bulbs rest dark.
                float phase = hash(i) * 6.283f;
                float f = 0.5f + 0.5f * (float) Math.sin(time * speed * 0.9 + phase);
                // Cubing rather than squaring keeps bulbs dark for more of each cycle.
                return f * f * f;
            }
        }
    }

    /** Seconds each marquee pattern runs before handing over. */
    public static final float PATTERN_SECONDS = 6f;
    /** How many patterns the marquee loops through. */
    public static final int PATTERNS = 3;

    /** Which pattern the marquee is showing at {@code time}. */
    public static int bulbPattern(float time) {
        // The patterns cycle 0, 1, 2 every 18 seconds. For example, time 13 gives (int) 2.17 = 2.
        return (int) (time / PATTERN_SECONDS) % PATTERNS;
    }

    /**
     * A brightness multiplier that dips to zero across the last 20% of every pattern's
     * life, so one fades out before the next starts rather than snapping over.
     */
    public static float bulbHandover(float time) {
        float into = (time % PATTERN_SECONDS) / PATTERN_SECONDS;
        // Full brightness for the first 80% of a pattern, then a linear ramp to 0. At time 5.4
        // into is 0.9, so the multiplier is 0.5. The next pattern begins at full brightness.
        return into > 0.8f ? 1f - (into - 0.8f) / 0.2f : 1f;
    }

    /** Alternating pale/deep bulb colour for slot {@code i}. */
    public static int bulbColour(int i) {
        return i % 2 == 0 ? 0xFF7FD8FF : 0xFF2A6BE0;
    }

    /**
     * Multiply and xor-shift mixing, so neighbouring indices get unrelated phases. The top 24 bits
     * divided by 2^24 give a value in [0, 1).
     */
    private static float hash(int n) {
        int h = n * -1640531527;
        h ^= h >>> 15;
        h *= -2048144789;
        h ^= h >>> 13;
        return (h >>> 8) / 16777216f;
    }

    // --- Well & title -------------------------------------------------------

    /** An inset display well: dark sunken fill, a gold rim, and a soft glow. */
    public static void well(GuiGraphics graphics, float x, float y, float w, float h, float time) {
        UiRender.roundedRect(graphics, x, y, w, h, 8f, 0xA0000000);
        UiRender.roundedRectOutline(graphics, x, y, w, h, 8f, 1.4f, Theme.withAlpha(0xFFFFC42E, 0.95f));
        UiRender.glow(graphics, x, y, w, h, 8f, 5f, 0xFFFFC42E, 0.6f);
        sheen(graphics, x, y, w, h, time * 1.4f, 0.22f);
    }

    /** A title plaque: lettering on a glowing pill, with a sweeping shimmer. */
    public static void title(GuiGraphics graphics, float x, float y, float w, String text, float time) {
        // The plaque is the text width plus 20% and 40 pixels of padding, capped to leave 20
        // pixels at each side. Text 100 wide gives 160. In a 150 wide area it is capped to 110.
        float boxW = Math.min(w - 40f, font().m_92895_(text) * 1.2f + 40f);
        float left = x + (w - boxW) / 2f;
        UiRender.glow(graphics, left, y, boxW, 18f, 999f, 5f, 0xFFFF2E3C, 0.9f);
        UiRender.roundedRect(graphics, left, y, boxW, 18f, 999f, Theme.withAlpha(0xFFFFF6DE, 0.16f));
        UiRender.roundedRectOutline(graphics, left, y, boxW, 18f, 999f, 1.2f, Theme.withAlpha(0xFFFFF6DE, 0.8f));
        centered(graphics, text, x + w / 2f, y + 5f, 1f, 0xFFFFF6DE);
        // The shimmer draws through textRaw, so the title's rectangle is recorded once and is not
        // reported as overlapping itself.
        shimmer(graphics, text, x + w / 2f, y + 5f, 1f, time);
    }

    /** Seconds for one shimmer sweep across the text. */
    private static final float SHIMMER_PERIOD = 3f;

    /**
     * A white band racing across the text: the text is drawn again in white,
     * clipped to a band that moves from left of the text to right of it.
     */
    public static void shimmer(GuiGraphics graphics, String text, float centerX, float y, float scale, float time) {
        float totalW = width(text, scale);
        // Empty text has nothing to sweep across.
        if (totalW <= 0f) {
            return;
        }
        float phase = (time % SHIMMER_PERIOD) / SHIMMER_PERIOD;
        // The band is 22% of the text width, but never narrower than 12.
        float bandW = Math.max(12f, totalW * 0.22f);
        float left = centerX - totalW / 2f;
        // The band starts wholly left of the text and ends wholly right of it.
        float bandX = left - bandW + phase * (totalW + bandW * 2f);
        // The clip height covers one line (9 per unit of scale, the same height record uses) plus
        // 2 pixels above and below.
        scissor(graphics, bandX, y - 2f, bandW, 9f * scale + 4f);
        textRaw(graphics, text, left, y, scale, 0xFFFFFFFF);
        graphics.m_280618_();
    }

    // --- Marker -------------------------------------------------------------

    /** A pin marker: a glowing halo, a body and a light core. Bobs with {@code time}. */
    public static void marker(GuiGraphics graphics, float cx, float y, float size, float time) {
        float bob = (float) Math.sin(time * 3.0) * 1.2f;
        // Halo.
        UiRender.glow(graphics, cx - size, y + bob - size, size * 2f, size * 2f, size, size * 0.7f,
                0xFFFF2E3C, 1f);
        // Body and core.
        UiRender.roundedRect(graphics, cx - size * .5f, y + bob, size, size * 1.6f, size * 0.35f, 0xFFFF2E3C);
        UiRender.roundedRect(graphics, cx - size * .22f, y + bob + size * 0.3f, size * 0.44f, size * 0.44f,
                size * 0.22f, 0xFFFFF6DE);
    }

    // --- Buttons ------------------------------------------------------------

    /**
     * A pill button: glowing fill, a rim, and a sheen; hover reads brighter. Label
     * scales with the button height and truncates inside the given width.
     */
    public static void button(GuiGraphics graphics, float x, float y, float w, float h, String label,
                              int mouseX, int mouseY, float partialTicks, float alpha, boolean active, float time) {
        // The right and bottom edges are excluded, so two buttons sharing an edge never both read
        // as hovered. An inactive button never hovers.
        boolean hover = active && mouseX >= x && mouseX < x + w
                && mouseY >= y && mouseY < y + h;
        // Hovered buttons are drawn at 1, idle ones at 0.75 and inactive ones at 0.3. This factor
        // scales the glow, fill and rim together.
        float hot = active ? (hover ? 1f : 0.75f) : 0.3f;
        UiRender.glow(graphics, x, y, w, h, 999f, 5f, 0xFFFF2E3C, alpha * hot);
        UiRender.roundedRectGradient(graphics, x, y, w, h, 999f,
                Theme.withAlpha(0xFFFFC42E, 0.34f * alpha * hot),
                Theme.withAlpha(0xFFFF2E3C, 0.28f * alpha * hot));
        UiRender.roundedRectOutline(graphics, x, y, w, h, 999f, 1.3f,
                Theme.withAlpha(0xFFFFF6DE, alpha * hot));
        if (active) {
            sheen(graphics, x, y, w, h, time * 2f, 0.4f * alpha);
        }
        // The label scale is a quarter of the height over the 9 pixel line, never below 0.45.
        // Height 20 gives 0.556. Height 12 gives 0.333, which is raised to 0.45.
        float s = Math.max(0.45f, (h * 0.25f) / 9f);
        // Leaves 6 pixels of padding on each side.
        String clipped = fit(label, s, w - 12f);
        // Moving up by half the 9·s line height centres the label vertically.
        centered(graphics, clipped, x + w / 2f, y + h / 2f - 4.5f * s, s,
                Theme.withAlpha(0xFFFFF6DE, active ? alpha : alpha * .5f));
    }

    // --- Block card ---------------------------------------------------------

    /**
     * A block card: the dark card fill with a per-card {@code accent} outline, plus a
     * soft accent glow.
     */
    public static void block(GuiGraphics graphics, float x, float y, float w, float h, int accent, float time, float alpha) {
        UiRender.glow(graphics, x, y, w, h, 9f, 5f, accent, alpha * 0.55f);
        UiRender.roundedRectGradient(graphics, x, y, w, h, 9f,
                Theme.withAlpha(0xE02A0810, alpha),
                Theme.withAlpha(0xE0140309, alpha));
        UiRender.roundedRectOutline(graphics, x, y, w, h, 9f, 1.2f, Theme.withAlpha(accent, alpha * 0.9f));
        UiRender.topRim(graphics, x, y, w, h, 9f, Theme.withAlpha(0xFFFFF6DE, alpha * 0.35f));
        sheen(graphics, x, y, w, h, time, alpha * 0.25f);
    }

    // --- Primitives ---------------------------------------------------------

    /** A soft sheen of narrow bands sweeping across a rect (clipped to it). */
    private static void sheen(GuiGraphics graphics, float x, float y, float w, float h, float time, float alpha) {
        if (alpha <= 0.01f) {
            return;
        }
        float period = 2.0f;
        // For non-negative time, phase is in [0, 2), so the bands start at x - 0.3w and travel to
        // x + 1.3w. The part outside the rect is cut off by the clip.
        float phase = (time * 0.35f) % period;
        float start = x - w * 0.3f + phase * w * 0.8f;
        scissor(graphics, x, y, w, h);
        for (int i = -2; i <= 2; i++) {
            float sx = start + i * 3f;
            // Five bands 3 pixels apart, fading from the middle outward: 1, 2/3, then 1/3 of
            // alpha.
            float a = alpha * (1f - Math.abs(i) / 3f);
            UiRender.roundedRect(graphics, sx, y, 2.5f, h, 1f, Theme.withAlpha(0xFFFFF6DE, a * 0.5f));
        }
        graphics.m_280618_();
    }

    /** Twinkling sparkles pinned near the panel corners and edges. */
    private static void cornerSparkles(GuiGraphics graphics, float x, float y, float w, float h, float time, float alpha) {
        float[][] spots = {
                {x + 10f, y + 10f}, {x + w - 10f, y + 10f},
                {x + 10f, y + h - 10f}, {x + w - 10f, y + h - 10f},
                {x + w * 0.5f, y + 6f}, {x + w * 0.5f, y + h - 6f},
        };
        for (int i = 0; i < spots.length; i++) {
            float twinkle = 0.4f + 0.6f * (float) Math.sin(time * 2.2 + i * 1.7);
            // twinkle ranges from -0.2 to 1, so every sparkle goes fully out for part of its cycle
            // instead of drawing at zero or negative size.
            if (twinkle <= 0.05f) {
                continue;
            }
            float size = 3.2f * twinkle;
            UiRender.sparkle(graphics, spots[i][0], spots[i][1], size, time * 0.5f + i,
                    Theme.withAlpha(i % 2 == 0 ? 0xFFFFF6DE : 0xFFFF2E3C, twinkle * alpha));
        }
    }

    // --- Text ---------------------------------------------------------------

    /** Draw a string scaled to {@code scale}, recording it for the overlap check. */
    public static void text(GuiGraphics graphics, String s, float x, float y, float scale, int color) {
        record(s, x, y, scale);
        textRaw(graphics, s, x, y, scale, color);
    }

    /**
     * The raw draw, with no overlap bookkeeping. Callers that draw a string piece by
     * piece record the whole string themselves.
     */
    private static void textRaw(GuiGraphics graphics, String s, float x, float y, float scale, int color) {
        if (tooFaintForFont(color)) {
            return;
        }
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(x, y, 0);
        graphics.m_280168_().m_85841_(scale, scale, 1f);
        graphics.m_280056_(font(), s, 0, 0, color, false);
        graphics.m_280168_().m_85849_();
    }

    /**
     * Whether a colour's alpha is so low (below 4) that it should not be drawn as
     * text at all; such draws are skipped.
     */
    public static boolean tooFaintForFont(int color) {
        // Only the top six bits of alpha are tested. 0x03FFFFFF is skipped, while 0x04000000 is
        // drawn.
        return (color & 0xFC000000) == 0;
    }

    /** Centre a string horizontally. */
    public static void centered(GuiGraphics graphics, String s, float cx, float y, float scale, int color) {
        // The unscaled width is scaled here so the centring matches the scaled draw.
        text(graphics, s, cx - font().m_92895_(s) * scale / 2f, y, scale, color);
    }

    /** Left-align (same as {@link #text}; named for readability at list rows). */
    public static void left(GuiGraphics graphics, String s, float x, float y, float scale, int color) {
        text(graphics, s, x, y, scale, color);
    }

    // --- Overlap detection ----------------------------------------------------
    //
    // Whether two strings run into each other depends on which they are and on
    // their measured width, and none of that shows up until a value changes.
    // So we measure what we actually drew and compare boxes at the end of the
    // frame, logging each colliding pair once.

    /** Screen rectangles recorded this frame as {x, y, width, height}. */
    private static final List<float[]> DRAWN = new ArrayList<>();
    /** Collisions already logged, so each pair is reported once. */
    private static final Set<String> REPORTED = new HashSet<>();
    /** What each rectangle was drawn from, so a report can name the overlapping pair. */
    private static final List<String> LABELS = new ArrayList<>();
    private static boolean collecting;

    /**
     * Start collecting for one frame.
     *
     * <p>Nothing is collected until this is called, so a screen that forgets it draws
     * text and never reports about it.
     */
    public static void beginFrame() {
        // REPORTED is not cleared, so a given collision is logged only once no matter how many
        // frames repeat it.
        DRAWN.clear();
        LABELS.clear();
        collecting = true;
    }

    /** All geometry for this frame is known; report any collision. */
    public static void endFrame(String screen) {
        // Collecting stops before the check, so text drawn after endFrame is never recorded.
        collecting = false;
        for (int a = 0; a < DRAWN.size(); a++) {
            for (int b = a + 1; b < DRAWN.size(); b++) {
                if (intersects(DRAWN.get(a), DRAWN.get(b))) {
                    // Labels go into the key in draw order, and the screen name keeps identical
                    // pairs on different screens apart.
                    String key = screen + "|" + LABELS.get(a) + "|" + LABELS.get(b);
                    if (REPORTED.add(key)) {
                        EvtaNo.LOGGER.warn(
                                "VegasCraft: overlapping text in {}: \"{}\" at {}x{} and \"{}\" at {}x{}",
                                screen, LABELS.get(a), DRAWN.get(a)[0], DRAWN.get(a)[1],
                                LABELS.get(b), DRAWN.get(b)[0], DRAWN.get(b)[1]);
                    }
                }
            }
        }
    }

    private static void record(String s, float x, float y, float scale) {
        if (!collecting) {
            return;
        }
        // An empty string draws nothing, so it is kept out of the comparison.
        if (s.isEmpty()) {
            return;
        }
        // The box uses the scaled unspaced width and a 9 pixel line, scaled.
        DRAWN.add(new float[] {x, y, font().m_92895_(s) * scale, 9f * scale});
        LABELS.add(s);
    }

    private static boolean intersects(float[] a, float[] b) {
        // The comparisons are strict, so boxes that only touch at an edge do not count as
        // overlapping.
        return a[0] < b[0] + b[2] && b[0] < a[0] + a[2]
                && a[1] < b[1] + b[3] && b[1] < a[1] + a[3];
    }

    /**
     * Draw text with extra space between characters, one character at a time.
     *
     * @param tracking the extra gap after each character, in pixels before scaling
     * @return the x where the drawn text ends, without the gap after the last character
     */
    public static float spaced(GuiGraphics graphics, String s, float x, float y, float scale, int color, float tracking) {
        float cursor = x;
        for (int i = 0; i < s.length(); i++) {
            String ch = String.valueOf(s.charAt(i));
            textRaw(graphics, ch, cursor, y, scale, color);
            cursor += font().m_92895_(ch) * scale + tracking * scale;
        }
        // The whole string is recorded once, at its starting x, with its plain width and without
        // the tracking.
        record(s, x, y, scale);
        // For "AB" with 6 pixel glyphs, scale 1 and tracking 2, the cursor ends at 16 and 14 is
        // returned.
        return cursor - tracking * scale;
    }

    /**
     * The width a tracked string takes, without drawing it — so a caller can centre
     * or wrap by it: one gap between each pair of characters.
     */
    public static float spacedWidth(String s, float scale, float tracking) {
        if (s.isEmpty()) {
            return 0f;
        }
        // This matches spaced: for the same "AB" it gives 12 + 2 × 1 = 14.
        return font().m_92895_(s) * scale + tracking * scale * (s.length() - 1);
    }

    /** Rendered width of {@code s} at {@code scale} (for centering / fit checks). */
    public static float width(String s, float scale) {
        return font().m_92895_(s) * scale;
    }

    /** {@code s} truncated with an ellipsis so it fits {@code maxWidth} at {@code scale}. */
    public static String fit(String s, float scale, float maxWidth) {
        // A width of zero or less yields an empty string rather than an ellipsis.
        if (maxWidth <= 0) return "";
        if (width(s, scale) <= maxWidth) return s;
        String ellipsis = "...";
        float ell = width(ellipsis, scale);
        if (ell > maxWidth) return ""; // not even room for "...": draw nothing, never overflow
        int len = s.length();
        while (len > 0 && width(s.substring(0, len), scale) + ell > maxWidth) len--;
        // Trailing spaces are stripped so the result never reads as "word ...".
        return s.substring(0, len).stripTrailing() + ellipsis;
    }
}

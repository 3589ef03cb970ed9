package com.evtano.client.gui;

import java.util.Random;

import net.minecraft.client.gui.GuiGraphics;

/**
 * Weltraum-Hintergrund: dunkler Verlauf, ein Schwarzes Loch und treibende Sterne.
 */
public final class SpaceBackdrop {

    private static final int STAR_COUNT = 70;
    private static final float BASE_OPACITY = 0.45f;

    private SpaceBackdrop() {
    }

    /**
     * Malt Hintergrund-Verlauf, Schwarzes Loch und Sterne.
     *
     * @param uhrzeit sekundenweise Uhrzeit, sie bewegt Sterne und Loch
     * @param alpha   0 (unsichtbar) bis 1 (voll), der Erscheinungsablauf des Hintergrunds
     */
    public static void render(GuiGraphics graphics, float x, float y, float w, float h, float uhrzeit, float alpha) {
        if (w <= 0 || h <= 0 || alpha <= 0.01f) {
            return;
        }

        // Tiefer Nachthimmel in dunklem Violett, hinter allem sichtbar.
        UiRender.roundedRectGradient(graphics, x, y, w, h, 9f,
                Theme.withAlpha(0xFF07030F, alpha * BASE_OPACITY),
                Theme.withAlpha(0xFF12061F, alpha * BASE_OPACITY));

        // The black hole sits at 78% of the width and 42% of the height, with a radius of 30% of
        // the shorter side.
        renderBlackHole(graphics, x + w * 0.78f, y + h * 0.42f, Math.min(w, h) * 0.30f, uhrzeit, alpha);
        // The stars are drawn after the hole, so they show on top of its disc.
        renderStars(graphics, x, y, w, h, uhrzeit, alpha);
    }

    /**
     * Sterne, die funkeln und langsam nach links ueber den Himmel treiben.
     */
    private static void renderStars(GuiGraphics graphics, float x, float y, float w, float h, float uhrzeit, float alpha) {
        // Feste Saat: jedes Bild zeigt dieselben Sterne an denselben Plaetzen.
        final Random rng = new Random(0xC0FFEEL);

        // Every value is drawn in a fixed order from a generator with a fixed seed. Adding or
        // reordering a nextFloat call shifts every star after it.
        for (int i = 0; i < STAR_COUNT; i++) {
            final float homeX = rng.nextFloat();
            final float homeY = rng.nextFloat();
            // Speeds run from 0.004 to 0.024 widths per second, so the fastest star crosses the
            // area in about 42 seconds.
            final float speed = 0.004f + rng.nextFloat() * 0.020f;
            final float size = 0.5f + rng.nextFloat() * 1.4f;
            final float twinkleRate = 1.2f + rng.nextFloat() * 2.6f;
            final float twinklePhase = rng.nextFloat() * 6.28f;

            // Treiben nach links, an der Kante wieder von rechts herein.
            float drifted = (homeX - uhrzeit * speed) % 1f;
            // The Java remainder keeps the sign of the dividend, and after enough time it goes
            // negative; adding 1 brings it back into 0..1.
            if (drifted < 0) {
                drifted += 1f;
            }
            final float px = x + drifted * w;
            final float py = y + homeY * h;

            float twinkle = 0.45f + 0.55f * (float) Math.sin(uhrzeit * twinkleRate + twinklePhase);
            // Schnellere Sterne wirken naeher und leuchten heller.
            final float depth = 0.35f + speed * 26f;
            final float brightness = Anim.clamp01(twinkle * depth) * alpha;
            // Stars that are too dark are skipped, saving the draw call.
            if (brightness <= 0.03f) {
                continue;
            }
            final int color = Theme.withAlpha(0xFFFFFFFF, brightness);

            // Sizes run from 0.5 to 1.9, so only stars above 1.5 (roughly the top 29%) are drawn
            // as a sparkle.
            if (size > 1.5f) {
                // Die groessten drehen sich als Funkeln, die uebrigen bleiben Punkt.
                UiRender.sparkle(graphics, px, py, size * 1.9f, uhrzeit * 0.3f + i, color);
            } else {
                graphics.m_280509_(Math.round(px), Math.round(py),
                        Math.round(px) + 1, Math.round(py) + 1, color);
            }
        }
    }

    /**
     * Das Schwarze Loch: schwarze Scheibe mit Leuchten und zwei Akkretionsringen.
     */
    private static void renderBlackHole(GuiGraphics graphics, float cx, float cy, float radius, float uhrzeit, float alpha) {
        // The radius pulses by plus or minus 5%, with a period of about 7.9 seconds.
        final float pulse = 1f + 0.05f * (float) Math.sin(uhrzeit * 0.8f);
        final float r = radius * pulse;

        // Leuchten hinter der Scheibe.
        UiRender.glow(graphics, cx - r * 1.5f, cy - r * 1.5f, r * 3f, r * 3f,
                r * 1.5f, r * 0.90f, 0xFFA96BFF, alpha * 0.55f);

        // Zwei flache Ringe geben der Scheibe Tiefe.
        final float ringR = r * 1.18f;
        // The inner ring is flattened to 82% of its width, giving a tilted ellipse.
        UiRender.roundedRectOutline(graphics, cx - ringR, cy - ringR * 0.82f, ringR * 2f, ringR * 1.64f,
                ringR, 2.2f, Theme.withAlpha(0xFFFF3FD0, alpha * 0.85f));      // Pink
        UiRender.roundedRectOutline(graphics, cx - ringR * 1.14f, cy - ringR * 0.94f, ringR * 2.28f, ringR * 1.88f,
                ringR * 1.14f, 1.0f, Theme.withAlpha(0xFF2BE7FF, alpha * 0.45f));     // Tuerkis, aussen
        // Der Ereignishorizont.
        UiRender.roundedRect(graphics, cx - r, cy - r, r * 2f, r * 2f, r,
                Theme.withAlpha(0xFF000000, alpha));
        // Heller Rand trennt den Schlund vom Himmel darum.
        UiRender.roundedRectOutline(graphics, cx - r, cy - r, r * 2f, r * 2f, r, 1.0f,
                Theme.withAlpha(0xFFA96BFF, alpha * 0.7f));
    }
}

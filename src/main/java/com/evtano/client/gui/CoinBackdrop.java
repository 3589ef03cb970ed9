package com.evtano.client.gui;

import java.util.Random;

import net.minecraft.client.gui.GuiGraphics;

/**
 * Ambient backdrop: flat coins drifting up through a dark gradient, with warm
 * glitter twinkling over it.
 */
public final class CoinBackdrop {

    private CoinBackdrop() {
    }

    /**
     * Both loops reseed a fixed Random every frame, so each coin and glitter keeps the same lane,
     * size and phase from frame to frame; only time moves them.
     */
    private static final int COIN_COUNT = 26;
    private static final int GLITTER_COUNT = 45;

    /** Top and bottom gradient stops. */
    private static final int TOP = 0xFF1E1608;
    private static final int BOTTOM = 0xFF120C05;

    public static void render(GuiGraphics g, float x, float y, float w, float h, float time, float manifest) {
        // Nothing is drawn for an empty area or an almost invisible backdrop.
        if (w <= 0f || h <= 0f || manifest <= 0.01f) return;

        // Background gradient.
        UiRender.roundedRectGradient(g, x, y, w, h, 9f,
                Theme.withAlpha(TOP, manifest), Theme.withAlpha(BOTTOM, manifest));

        renderCoins(g, x, y, w, h, time, manifest);
        renderGlitter(g, x, y, w, h, time, manifest);
    }

    private static void renderCoins(GuiGraphics g, float x, float y, float w, float h, float time, float manifest) {
        Random rng = new Random(26000556014L);
        for (int i = 0; i < COIN_COUNT; i++) {
            float lane = rng.nextFloat();                // 0..1 across the width
            float speed = 0.05f + rng.nextFloat() * 0.09f; // progress per second
            float size = 7f + rng.nextFloat() * 7f;      // 7..14 px on screen
            float phase = rng.nextFloat();               // 0..1 progress offset
            float drift = 6f + rng.nextFloat() * 14f;    // sideways sway in px
            float driftHz = 0.8f + rng.nextFloat() * 1.4f;

            // Travel bottom -> top, wrapping; the margins let coins slide in
            // from below and out above instead of popping into view.
            float progress = (phase + time * speed) % 1f;
            float cx = x + lane * w + (float) Math.sin(time * driftHz + phase * 6.28f) * drift;
            // Progress 0 puts the coin one size below the bottom edge and progress 1 one size
            // above the top, so coins enter and leave off-screen.
            float cy = y + h - progress * (h + size * 2f) + size;

            // Fade by altitude: full in the middle, nothing at either margin.
            float altitude = Math.min(progress / 0.12f, (1f - progress) / 0.15f);
            float alpha = Anim.clamp01(altitude) * manifest;
            if (alpha <= 0.03f) continue;

            // A flat coin seen edge-on: squash width by depth across the face.
            float depth = Math.abs((float) Math.sin(time * (1.4f + speed * 6f) + phase * 6.28f));
            // Never narrower than a quarter of the full width, so the coin does not vanish
            // edge-on.
            float squash = 0.25f + depth * 0.75f;

            // The push and pop around the scale keep the squash from reaching later draws.
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(cx, cy, 0f);
            g.m_280168_().m_85841_(squash, 1f, 1f);
            CoinIcon.drawCentered(g, 0f, 0f, size, alpha * 0.85f);
            g.m_280168_().m_85849_();
        }
    }

    private static void renderGlitter(GuiGraphics g, float x, float y, float w, float h, float time, float manifest) {
        Random rng = new Random(5350327L);
        for (int i = 0; i < GLITTER_COUNT; i++) {
            float gx = x + rng.nextFloat() * w;
            float gy = y + rng.nextFloat() * h;
            float pulse = 1.5f + rng.nextFloat() * 3f;
            float offset = rng.nextFloat() * 6.28f;
            float size = 1.2f + rng.nextFloat() * 2.2f;
            // Only the bright half of the sine twinkle.
            float twinkle = (float) Math.sin(time * pulse + offset);
            if (twinkle <= 0f) continue;
            // Every third sparkle is amber and the rest are cream.
            int color = (i % 3 == 0) ? 0xFFFFB03A : 0xFFFFF0C0; // amber / cream
            UiRender.sparkle(g, gx, gy, size * twinkle * 1.8f, time * 0.4f + offset,
                    Theme.withAlpha(color, twinkle * manifest));
        }
    }
}

package com.evtano.client.gui;

import net.minecraft.client.gui.GuiGraphics;

/**
 * Rounded capsule backdrop for action results: a gradient body with a palette
 * outline plus a faint accent outline, faded with {@code alpha}.
 */
public final class ActionBadge {

    private ActionBadge() {}

    private static final int NAVY = 0xFF14213D;
    private static final int NAVY_DEEP = 0xFF060D1C;
    private static final int SILBER = 0xFFC4C4C6;

    /** Draws the capsule with its top-left corner at (x, y). */
    public static void render(GuiGraphics g, float x, float y, float w, float h, float alpha,
                              int accent) {
        render(g, x, y, w, h, alpha, accent, false);
    }

    /**
     * {@code turnier=true} switches to the navy/silver palette; the
     * {@code accent} outline is drawn on top either way.
     */
    public static void render(GuiGraphics g, float x, float y, float w, float h, float alpha,
                              int accent, boolean turnier) {
        // Below this alpha nothing visible would be drawn, so zero-size or faded-out calls do
        // nothing.
        if (w <= 0 || h <= 0 || alpha <= 0.01f) {
            return;
        }
        float radius = 1f;
        UiRender.roundedRectGradient(g, x, y, w, h, radius,
                Theme.withAlpha(turnier ? NAVY : PokerPalette.FELT, 0.95f * alpha),
                Theme.withAlpha(turnier ? NAVY_DEEP : PokerPalette.FELT_DEEP, 0.95f * alpha));
        UiRender.roundedRectOutline(g, x, y, w, h, radius, 1f,
                Theme.withAlpha(turnier ? SILBER : PokerPalette.CLARET_RAISED, 0.95f * alpha));
        // Drawn after the palette outline at the same rectangle, so the accent tints it at 35%
        // strength instead of replacing it.
        UiRender.roundedRectOutline(g, x, y, w, h, radius, 1f,
                Theme.withAlpha(accent, 0.35f * alpha));
    }
}

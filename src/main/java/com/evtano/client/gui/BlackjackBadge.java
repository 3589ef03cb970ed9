package com.evtano.client.gui;

import net.minecraft.client.gui.GuiGraphics;

/**
 * Rounded text badge with a tone-coloured fill, border and text, used for
 * neutral labels as well as hand outcomes.
 */
public final class BlackjackBadge {

    private BlackjackBadge() {}

    /** Fill/border/text colours of a badge (neutral, or by outcome). */
    public enum Tone {
        NEUTRAL(0xFF120B06, 0xFFB98A3F, 0xFFE9DCC0),
        WIN(0xFF06210F, 0xFF3FA45C, 0xFFBFF0C8),
        LOSS(0xFF230709, 0xFFA8402F, 0xFFF0C3BB),
        PUSH(0xFF1A1408, 0xFF6E4C1E, 0xFFFFB457),
        BLACKJACK(0xFF2A1D04, 0xFFF0CD82, 0xFFFFE9A8);

        final int fill;   // dark body
        final int edge;   // border
        final int text;

        Tone(int fill, int edge, int text) {
            this.fill = fill;
            this.edge = edge;
            this.text = text;
        }
    }

    /**
     * Draws a shrinkwrapped badge around {@code text}, centred at (cx, cy),
     * and returns its width so callers can lay several side by side.
     */
    public static float render(GuiGraphics graphics, String text, float cx, float cy,
                               float scale, Tone tone, float alpha) {
        // Null, empty or invisible text draws nothing and returns width 0, so side-by-side layouts
        // add no gap.
        if (text == null || text.isEmpty() || alpha <= 0.01f) {
            return 0f;
        }
        float textW = PrismaFrame.width(text, scale);
        float padX = 7f * scale;
        float w = textW + padX * 2f;
        // 9 units is the text line height at this scale; the other 6 are vertical padding, 3 above
        // and 3 below.
        float h = 9f * scale + 6f * scale;
        float x = cx - w / 2f;
        float y = cy - h / 2f;
        // Floor of 1.5 px keeps corners rounded at small scales.
        float r = Math.max(1.5f, 2.5f * scale);
        // Drop shadow, then the plate, then the border.
        UiRender.roundedRect(graphics, x + scale, y + scale * 1.4f, w, h, r,
                Theme.withAlpha(0xFF000000, 0.45f * alpha));
        UiRender.roundedRectGradient(graphics, x, y, w, h, r,
                Theme.withAlpha(tone.fill, 0.97f * alpha),
                Theme.withAlpha(0xFF000000, 0.9f * alpha));
        UiRender.roundedRectOutline(graphics, x, y, w, h, r, Math.max(1f, scale),
                Theme.withAlpha(tone.edge, alpha));
        // The text's top edge is placed so the 9-unit line sits vertically centred in the plate.
        PrismaFrame.centered(graphics, text, cx, y + (h - 9f * scale) / 2f, scale,
                Theme.withAlpha(tone.text, alpha));
        return w;
    }

    /** Tone for an outcome ordinal; unknown ordinals get the neutral tone. */
    public static Tone toneFor(int outcomeOrdinal) {
        // Maps raw ordinals rather than enum constants, so reordering the outcome enum silently
        // changes these colours.
        return switch (outcomeOrdinal) {
            case 2 -> Tone.WIN;
            case 1 -> Tone.BLACKJACK;
            case 0, 4 -> Tone.LOSS;
            case 3 -> Tone.PUSH;
            default -> Tone.NEUTRAL;
        };
    }
}
